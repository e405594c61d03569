#!/usr/bin/python3
# Stand-in for the CrossScript engine, which cannot be had here: NOT the real engine.
# Installed by install.sh as /usr/bin/iscc, isc, isccx and iscx; it acts by the name it is called
# under. Its script language is POSIX sh.
import json
import os
import shutil
import signal
import subprocess
import sys
import uuid

VERSION = "200"


def options(args):
    """-p PLUGIN -i INCLUDE -f FILE [-o OUTDIR] as a dict keyed by the letter."""
    return {args[i][1:]: args[i + 1] for i in range(0, len(args) - 1, 2)}


def syntax_error(source):
    """The shell's message when the script text does not parse, else None."""
    check = subprocess.run(["sh", "-n"], input=source, capture_output=True, text=True)
    return None if check.returncode == 0 else (check.stderr + check.stdout).strip()


def run_script(path, env, timeout_ms=0, merge=False):
    """Runs path with sh; returns (returncode or None on timeout, stdout, stderr)."""
    proc = subprocess.Popen(["sh", path], env=env, stdout=subprocess.PIPE,
                            stderr=subprocess.STDOUT if merge else subprocess.PIPE,
                            text=True, start_new_session=True)
    try:
        out, err = proc.communicate(timeout=timeout_ms / 1000 if timeout_ms > 0 else None)
        return proc.returncode, out, err or ""
    except subprocess.TimeoutExpired:
        os.killpg(proc.pid, signal.SIGKILL)
        out, err = proc.communicate()
        return None, out, err or ""


def json_argument(arg):
    """The JSON itself, or on Windows-style calls the path of a file holding it."""
    if os.path.isfile(arg):
        with open(arg, encoding="utf-8") as f:
            arg = f.read()
    return json.loads(arg)


def iscc(args):
    opts = options(args)
    source = opts["f"]
    with open(source, encoding="utf-8") as f:
        error = syntax_error(f.read())
    if error:
        print(error)
        return 1
    name = os.path.basename(source)
    shutil.copyfile(source, os.path.join(opts["o"], name.rsplit(".", 1)[0]))
    print("COMPILE SUCC")
    return 0


def isc(args):
    opts = options(args)
    env = dict(os.environ, PATH=opts.get("i", ".") + os.pathsep + os.environ.get("PATH", ""))
    code, out, _ = run_script(opts["f"], env, merge=True)
    sys.stdout.write(out)
    if code == -signal.SIGSEGV:
        print("access violation")
    return 0


def isccx(args):
    param = json_argument(args[0])
    error = syntax_error(param["code"])
    if error:
        print(json.dumps({"code": 400, "message": error, "codeId": ""}))
        return 1
    os.makedirs(param["outputPath"], exist_ok=True)
    code_id = str(uuid.uuid4())
    with open(os.path.join(param["outputPath"], code_id), "w", encoding="utf-8") as f:
        f.write(param["code"])
    print(json.dumps({"code": 200, "message": "COMPILE SUCC", "codeId": code_id}))
    return 0


def iscx(args):
    param = json_argument(args[0])
    path = param["binaryPath"]
    if not os.path.isfile(path):
        print(json.dumps({"code": 400, "message": "file not found", "data": {"output": "", "error": ""}}))
        return 1
    env = dict(os.environ, **{p["paramName"]: p.get("paramValue", "") for p in param.get("params", [])})
    code, out, err = run_script(path, env, int(param.get("timeout", 0)))
    if code is None:
        result = (408, "timeout")
    elif code == -signal.SIGSEGV:
        result = (415, "Access Violation")
    else:
        result = (200, "success")
    print(json.dumps({"code": result[0], "message": result[1], "data": {"output": out, "error": err}}))
    return 0


def main():
    name = os.path.basename(sys.argv[0])
    args = sys.argv[1:]
    if name in ("isccx", "iscx") and args == ["version"]:
        print(VERSION)
        return 0
    return {"iscc": iscc, "isc": isc, "isccx": isccx, "iscx": iscx}[name](args)


if __name__ == "__main__":
    sys.exit(main())
