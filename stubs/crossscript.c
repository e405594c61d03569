/*
 * Stand-in for the CrossScript engine's JNI library (libcrossscript), which cannot be had here:
 * NOT the real engine. It serves ISCCrossScriptEngine's two natives and hands each run to the
 * iscx stand-in. install.sh builds it into /usr/lib/jni/libcrossscript.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ISCX "/usr/bin/iscx"

extern char **environ;

JNIEXPORT jstring JNICALL Java_com_jalrivia_cse_sdk_ISCCrossScriptEngine_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "200");
}

/* Appends text to the growing buffer *out, escaping it for a JSON string when quote is set. */
static void append(char **out, size_t *len, const char *text, size_t n, int quote) {
    *out = realloc(*out, *len + 2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        if (quote && (text[i] == '"' || text[i] == '\\')) (*out)[(*len)++] = '\\';
        (*out)[(*len)++] = text[i];
    }
    (*out)[*len] = '\0';
}

/* Runs iscx with json as its one argument and returns what it printed, or NULL. */
static char *run_iscx(const char *json) {
    int fds[2];
    if (pipe(fds) != 0) return NULL;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, fds[1], STDOUT_FILENO);
    posix_spawn_file_actions_addclose(&actions, fds[0]);
    posix_spawn_file_actions_addclose(&actions, fds[1]);
    char *argv[] = {ISCX, (char *) json, NULL};
    pid_t pid;
    int failed = posix_spawn(&pid, ISCX, &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(fds[1]);
    if (failed) {
        close(fds[0]);
        return NULL;
    }
    char *out = NULL, chunk[4096];
    size_t len = 0;
    ssize_t n;
    append(&out, &len, "", 0, 0);
    while ((n = read(fds[0], chunk, sizeof chunk)) > 0) append(&out, &len, chunk, (size_t) n, 0);
    close(fds[0]);
    waitpid(pid, NULL, 0);
    return out;
}

/* params is {"data":[...]}; the array goes to iscx as "params". */
JNIEXPORT jstring JNICALL Java_com_jalrivia_cse_sdk_ISCCrossScriptEngine_execute(
        JNIEnv *env, jobject self, jlong timeout, jstring codeId, jstring params) {
    const char *id = (*env)->GetStringUTFChars(env, codeId, NULL);
    const char *data = (*env)->GetStringUTFChars(env, params, NULL);
    const char *list = strchr(data, '[');
    const char *end = strrchr(data, ']');
    if (!list || !end || end < list) {
        list = "[]";
        end = list + 1;
    }
    char *quoted = NULL, *json = NULL;
    size_t len = 0;
    append(&quoted, &len, id, strlen(id), 1);
    int failed = asprintf(&json, "{\"binaryPath\":\"./scripts/%s\",\"timeout\":%lld,\"isTest\":false,\"params\":%.*s}",
                          quoted, (long long) timeout, (int) (end - list + 1), list) < 0;
    free(quoted);
    (*env)->ReleaseStringUTFChars(env, codeId, id);
    (*env)->ReleaseStringUTFChars(env, params, data);
    if (failed) return NULL;

    char *out = run_iscx(json);
    free(json);
    if (out == NULL) return NULL;
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
