/*
 * Stand-in for the scan engine's native library (the natives of BEngineJNI), which cannot be had
 * here. It is not the real engine: it knows two test signatures, reads the files it is given and
 * reports those whose bytes hold one of them:
 *   BENGINE-TEST-MALWARE-SIGNATURE  -> code 1 (malware)
 *   BENGINE-TEST-PUA-SIGNATURE      -> code 2 (potentially unwanted program)
 * It counts and scans the files of the folders it is given, looks for su at the usual Android
 * locations for the rooting check, gives a fixed version string, and reports that no pattern
 * update could be fetched (status 2), as it has no pattern server.
 * Answers are text, one line per item, fields split by '|' (see BEngine).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define JNI_NAME(name) Java_net_melvivio_droidx3_engine_bengine_BEngineJNI_##name

static const char *signatures[] = { "BENGINE-TEST-MALWARE-SIGNATURE", "BENGINE-TEST-PUA-SIGNATURE" };
static const char *names[] = { "", "Test.Malware", "Test.PUA" };
static const char *su_paths[] = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su",
                                  "/su/bin/su", "/vendor/bin/su", "/data/local/su", "/data/local/bin/su",
                                  "/data/local/xbin/su" };

static char *folders = NULL;
static int running = 0, rooted = 0;

/* A growing text buffer for the answers. */
typedef struct { char *text; size_t len, cap; } buffer;

static void append(buffer *b, const char *s) {
    size_t n = strlen(s);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->text = realloc(b->text, b->cap);
    }
    memcpy(b->text + b->len, s, n + 1);
    b->len += n;
}

static jstring answer(JNIEnv *env, buffer *b) {
    jstring s = (*env)->NewStringUTF(env, b->text ? b->text : "");
    free(b->text);
    return s;
}

/* 0 clean, 1 malware, 2 PUA; the file is read in blocks that overlap by a signature's length. */
static int scan_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return 0;
    char block[65536];
    size_t keep = 0, n;
    int code = 0;
    while (code == 0 && (n = fread(block + keep, 1, sizeof(block) - keep, f)) > 0) {
        size_t len = keep + n;
        for (int s = 0; s < 2 && code == 0; s++) {
            size_t sl = strlen(signatures[s]);
            for (size_t i = 0; i + sl <= len; i++) {
                if (memcmp(block + i, signatures[s], sl) == 0) {
                    code = s + 1;
                    break;
                }
            }
        }
        keep = len < 64 ? len : 64;
        memmove(block, block + len - keep, keep);
    }
    fclose(f);
    return code;
}

/* Walks a folder; counts its regular files, and with out set writes "code|name|path" for each. */
static int walk(const char *dir, buffer *out) {
    DIR *d = opendir(dir);
    if (d == NULL)
        return 0;
    int count = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
            continue;
        size_t size = strlen(dir) + strlen(e->d_name) + 2;
        char *path = malloc(size);
        snprintf(path, size, "%s/%s", dir, e->d_name);
        struct stat st;
        if (lstat(path, &st) != 0) {
        } else if (S_ISDIR(st.st_mode)) {
            count += walk(path, out);
        } else if (S_ISREG(st.st_mode)) {
            count++;
            if (out != NULL) {
                char head[16];
                int code = scan_file(path);
                snprintf(head, sizeof(head), "%d|", code);
                append(out, head);
                append(out, names[code]);
                append(out, "|");
                append(out, path);
                append(out, "\n");
            }
        }
        free(path);
    }
    closedir(d);
    return count;
}

/* Runs walk over each folder of the list (one per line). */
static int walk_folders(buffer *out) {
    int count = 0;
    if (folders == NULL)
        return 0;
    char *list = strdup(folders), *save = NULL;
    for (char *dir = strtok_r(list, "\n", &save); dir != NULL; dir = strtok_r(NULL, "\n", &save))
        count += walk(dir, out);
    free(list);
    return count;
}

static jstring file_answer(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int code = scan_file(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    char text[64];
    snprintf(text, sizeof(text), "%d|%s", code, names[code]);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL JNI_NAME(PackageBuild)(JNIEnv *env, jclass c, jint mode, jstring path) {
    return file_answer(env, path);
}

JNIEXPORT jstring JNICALL JNI_NAME(ScanPackage)(JNIEnv *env, jclass c, jstring apk, jint pid) {
    return file_answer(env, apk);
}

JNIEXPORT jstring JNICALL JNI_NAME(SetFolderList)(JNIEnv *env, jclass c, jstring list) {
    const char *l = (*env)->GetStringUTFChars(env, list, NULL);
    free(folders);
    folders = strdup(l);
    (*env)->ReleaseStringUTFChars(env, list, l);
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL JNI_NAME(CountObjects)(JNIEnv *env, jclass c, jint mode) {
    char text[16];
    snprintf(text, sizeof(text), "%d", walk_folders(NULL));
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL JNI_NAME(ScanObjectsThread)(JNIEnv *env, jclass c, jint bcgise_mode, jint object_mode) {
    buffer out = { NULL, 0, 0 };
    running = 1;
    walk_folders(&out);
    running = 0;
    return answer(env, &out);
}

JNIEXPORT jstring JNICALL JNI_NAME(RootingCheck)(JNIEnv *env, jclass c, jint mode) {
    buffer out = { NULL, 0, 0 };
    rooted = 0;
    for (size_t i = 0; i < sizeof(su_paths) / sizeof(su_paths[0]); i++) {
        if (access(su_paths[i], F_OK) == 0) {
            rooted = 1;
            append(&out, "su|");
            append(&out, su_paths[i]);
            append(&out, "\n");
        }
    }
    return answer(env, &out);
}

JNIEXPORT jstring JNICALL JNI_NAME(GetVersion)(JNIEnv *env, jclass c, jint mode) {
    return (*env)->NewStringUTF(env, "0.0.1-stub");
}

JNIEXPORT jstring JNICALL JNI_NAME(UpdateEngine)(JNIEnv *env, jclass c, jobject url, jstring key,
                                                 jstring frag, jint pat, jint packet) {
    return (*env)->NewStringUTF(env, "2");
}

JNIEXPORT jstring JNICALL JNI_NAME(GetEngineStatus)(JNIEnv *env, jclass c, jint mode) {
    /* running, updating, rooted, enabled, connected (to a pattern server) */
    int states[] = { running, 0, rooted, 1, 0 };
    return (*env)->NewStringUTF(env, mode >= 0 && mode < 5 && states[mode] ? "1" : "0");
}
