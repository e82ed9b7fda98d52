/*
 * Stand-in for the native client library libDalleRa, which can't be had here.
 * It keeps the client's state in this process and reads the encoders it would
 * reach over the network from a table (stubs/encoders.txt, named by the
 * environment variable DALLERA_ENCODERS). The build compiles it into
 * libDalleRa.so; only the native methods that the app declares are here.
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <errno.h>
#include <libgen.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ROWS 64
#define MAX_MESSAGES 8

typedef struct {
    int id, answer;
    char name[128], shortInfo[256], longInfo[512], password[64], logo[PATH_MAX], message[512];
} Encoder;

typedef struct {
    int id, numConnections;
    long created, lastUsed, lastConnect, totalConnect;
} Saved;

static Encoder table[MAX_ROWS];
static int tableSize;
static Saved saved[MAX_ROWS];
static int savedCount, iterator;
static char filePath[PATH_MAX];
static int status = 10, statusChanged, lastError, lastErrorNumber, errorChanged, listChanged;
static int playing, connectedId, pendingId;
static long connectStart;
static char password[64];
static char messages[MAX_MESSAGES][512];
static int messageCount;
static int busyAnswered[MAX_ROWS], busyCount;
static char ssid[128], bssid[64];
static int frequency, sampleRate, framesPerBuffer;

static void setStatus(int s) { status = s; statusChanged = 1; }

static void setError(int code, int number) {
    lastError = code;
    lastErrorNumber = number;
    errorChanged = 1;
}

static void copyString(JNIEnv *env, jstring s, char *dest, size_t size) {
    dest[0] = 0;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dest, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Reads the encoders' table; -1 with errno set when it can't be read. */
static int loadTable(void) {
    const char *name = getenv("DALLERA_ENCODERS");
    if (name == NULL) name = "encoders.txt";
    tableSize = 0;
    FILE *f = fopen(name, "r");
    if (f == NULL) return -1;
    char folder[PATH_MAX], line[2048];
    snprintf(folder, sizeof folder, "%s", name);
    char *dir = dirname(folder);
    while (tableSize < MAX_ROWS && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == 0 || line[0] == '#') continue;
        char *rest = line, *fields[8] = {0};
        for (int i = 0; i < 8; i++) fields[i] = strsep(&rest, "|");
        Encoder *e = &table[tableSize++];
        memset(e, 0, sizeof *e);
        e->id = atoi(fields[0]);
        snprintf(e->name, sizeof e->name, "%s", fields[1] ? fields[1] : "");
        snprintf(e->shortInfo, sizeof e->shortInfo, "%s", fields[2] ? fields[2] : "");
        snprintf(e->longInfo, sizeof e->longInfo, "%s", fields[3] ? fields[3] : "");
        snprintf(e->password, sizeof e->password, "%s", fields[4] ? fields[4] : "");
        e->answer = fields[5] ? atoi(fields[5]) : 0;
        if (fields[6] && fields[6][0]) {
            char joined[PATH_MAX * 2];
            snprintf(joined, sizeof joined, "%s/%s", dir, fields[6]);
            if (realpath(joined, e->logo) == NULL) e->logo[0] = 0;
        }
        snprintf(e->message, sizeof e->message, "%s", fields[7] ? fields[7] : "");
    }
    fclose(f);
    return tableSize;
}

static Encoder *findEncoder(int id) {
    for (int i = 0; i < tableSize; i++)
        if (table[i].id == id) return &table[i];
    return NULL;
}

static Saved *findSaved(int id) {
    for (int i = 0; i < savedCount; i++)
        if (saved[i].id == id) return &saved[i];
    return NULL;
}

static void listFile(char *dest, size_t size) { snprintf(dest, size, "%s/streams.txt", filePath); }

static void saveList(void) {
    char name[PATH_MAX + 16];
    listFile(name, sizeof name);
    FILE *f = fopen(name, "w");
    if (f == NULL) return;
    for (int i = 0; i < savedCount; i++)
        fprintf(f, "%d %ld %ld %ld %ld %d\n", saved[i].id, saved[i].created, saved[i].lastUsed,
                saved[i].lastConnect, saved[i].totalConnect, saved[i].numConnections);
    fclose(f);
}

static void loadList(void) {
    char name[PATH_MAX + 16];
    listFile(name, sizeof name);
    savedCount = 0;
    FILE *f = fopen(name, "r");
    if (f == NULL) return;
    Saved s;
    while (savedCount < MAX_ROWS && fscanf(f, "%d %ld %ld %ld %ld %d", &s.id, &s.created, &s.lastUsed,
                                           &s.lastConnect, &s.totalConnect, &s.numConnections) == 6)
        saved[savedCount++] = s;
    fclose(f);
}

/* Ends the connection, if any, and adds its length to the stream's times. */
static void endConnection(void) {
    Saved *s = findSaved(connectedId);
    if (s != NULL) {
        long length = time(NULL) - connectStart;
        s->lastConnect += length;
        s->totalConnect += length;
        listChanged = 1;
    }
    connectedId = 0;
    playing = 0;
}

static int connectTo(int id) {
    if (loadTable() < 0) {
        setError(10, errno);
        return 0;
    }
    Encoder *e = findEncoder(id);
    if (e == NULL) {
        setError(20, 0);
        return 0;
    }
    int answer = e->answer;
    for (int i = 0; answer == 15 && i < busyCount; i++)
        if (busyAnswered[i] == id) answer = 0; /* busy only once: the retry connects */
    if (answer != 0) {
        if (answer == 15 && busyCount < MAX_ROWS) busyAnswered[busyCount++] = id;
        setError(answer, 0);
        return 0;
    }
    if (e->password[0] && strcmp(e->password, password) != 0) {
        pendingId = id;
        setStatus(31);
        return 0;
    }
    if (connectedId != 0) endConnection();
    pendingId = 0;
    long now = time(NULL);
    Saved *s = findSaved(id);
    if (s == NULL && savedCount < MAX_ROWS) {
        s = &saved[savedCount++];
        memset(s, 0, sizeof *s);
        s->id = id;
        s->created = now;
    }
    if (s != NULL) {
        s->numConnections++;
        s->lastUsed = now;
        s->lastConnect = 0;
    }
    saveList();
    listChanged = 1;
    connectedId = id;
    connectStart = now;
    playing = 1;
    setStatus(40);
    if (e->message[0] && messageCount < MAX_MESSAGES)
        snprintf(messages[messageCount++], sizeof messages[0], "%s", e->message);
    return 1;
}

static jobject makeChannel(JNIEnv *env) {
    if (iterator >= savedCount) return NULL;
    Saved *s = &saved[iterator++];
    jclass cls = (*env)->FindClass(env, "com/dallera/client/Channel");
    jobject ch = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    Encoder *e = findEncoder(s->id);
    char digits[16], grouped[24];
    int n = snprintf(digits, sizeof digits, "%d", s->id), j = 0;
    for (int i = 0; i < n; i++) {
        if (i > 0 && (n - i) % 3 == 0) grouped[j++] = ' ';
        grouped[j++] = digits[i];
    }
    grouped[j] = 0;
    const char *strings[][2] = {
        {"streamIDStr", grouped}, {"name", e ? e->name : ""}, {"shortInfo", e ? e->shortInfo : ""},
        {"longInfo", e ? e->longInfo : ""}, {"logoFilePath", e ? e->logo : ""}};
    for (int i = 0; i < 5; i++)
        (*env)->SetObjectField(env, ch, (*env)->GetFieldID(env, cls, strings[i][0], "Ljava/lang/String;"),
                               (*env)->NewStringUTF(env, strings[i][1]));
    (*env)->SetIntField(env, ch, (*env)->GetFieldID(env, cls, "ID", "I"), s->id);
    (*env)->SetIntField(env, ch, (*env)->GetFieldID(env, cls, "NumConnections", "I"), s->numConnections);
    (*env)->SetLongField(env, ch, (*env)->GetFieldID(env, cls, "CreationDate", "J"), s->created);
    (*env)->SetLongField(env, ch, (*env)->GetFieldID(env, cls, "LastUsedDate", "J"), s->lastUsed);
    (*env)->SetLongField(env, ch, (*env)->GetFieldID(env, cls, "LastConnectTime", "J"), s->lastConnect);
    (*env)->SetLongField(env, ch, (*env)->GetFieldID(env, cls, "TotalConnectTime", "J"), s->totalConnect);
    (*env)->SetBooleanField(env, ch, (*env)->GetFieldID(env, cls, "active", "Z"), e != NULL && e->answer != 12);
    return ch;
}

static jboolean takeFlag(int *flag) {
    jboolean was = *flag != 0;
    *flag = 0;
    return was;
}

#define MAIN(type, name) JNIEXPORT type JNICALL Java_com_dallera_client_MainActivity_##name

MAIN(void, ClientSetFilePath)(JNIEnv *env, jclass c, jstring path) {
    copyString(env, path, filePath, sizeof filePath);
}

MAIN(void, ClientUpdateWifiInfo)(JNIEnv *env, jclass c, jstring s, jstring b, jint f) {
    copyString(env, s, ssid, sizeof ssid);
    copyString(env, b, bssid, sizeof bssid);
    frequency = f;
}

MAIN(jboolean, ClientStart)(JNIEnv *env, jclass c, jobject context) {
    connectedId = pendingId = playing = 0;
    lastError = lastErrorNumber = errorChanged = messageCount = 0;
    setStatus(10);
    loadList();
    listChanged = 1;
    return JNI_TRUE;
}

MAIN(void, ClientStop)(JNIEnv *env, jclass c) {
    endConnection();
    pendingId = 0;
    setStatus(10);
    saveList();
}

MAIN(void, ClientSetAudioParams)(JNIEnv *env, jclass c, jint rate, jint frames) {
    sampleRate = rate;
    framesPerBuffer = frames;
}

MAIN(void, ClientSetPassword)(JNIEnv *env, jclass c, jstring p) {
    copyString(env, p, password, sizeof password);
    if (pendingId != 0) connectTo(pendingId);
}

MAIN(jint, ClientGetStatus)(JNIEnv *env, jclass c) { return status; }
MAIN(jboolean, ClientStatusChanged)(JNIEnv *env, jclass c) { return takeFlag(&statusChanged); }
MAIN(jboolean, ClientHasMessage)(JNIEnv *env, jclass c) { return messageCount > 0; }

MAIN(jstring, ClientGetMessage)(JNIEnv *env, jclass c) {
    if (messageCount == 0) return NULL;
    jstring first = (*env)->NewStringUTF(env, messages[0]);
    memmove(messages[0], messages[1], sizeof messages[0] * --messageCount);
    return first;
}

MAIN(jint, ClientGetLastError)(JNIEnv *env, jclass c) { return lastError; }
MAIN(jint, ClientGetLastErrorNumber)(JNIEnv *env, jclass c) { return lastErrorNumber; }
MAIN(jboolean, ClientLastErrorChanged)(JNIEnv *env, jclass c) { return takeFlag(&errorChanged); }
MAIN(jboolean, ClientIsPlaying)(JNIEnv *env, jclass c) { return playing != 0; }

MAIN(jstring, ClientGetDebugInfo)(JNIEnv *env, jclass c) {
    char text[1024];
    snprintf(text, sizeof text, "Stream: %d\nWifi: %s %s %d MHz\nAudio: %d Hz, %d frames",
             connectedId, ssid, bssid, frequency, sampleRate, framesPerBuffer);
    return (*env)->NewStringUTF(env, text);
}

MAIN(jboolean, ClientCanShowDebugInfo)(JNIEnv *env, jclass c) {
    const char *debug = getenv("DALLERA_DEBUG");
    return debug != NULL && debug[0] != 0;
}

MAIN(jstring, ClientGetVersionString)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "libDalleRa stand-in 1.0");
}

MAIN(jboolean, ChannelListChanged)(JNIEnv *env, jclass c) { return takeFlag(&listChanged); }

MAIN(void, RemoveItem)(JNIEnv *env, jclass c, jint id) {
    Saved *s = findSaved(id);
    if (s == NULL) return;
    memmove(s, s + 1, sizeof *s * (size_t)(&saved[--savedCount] - s));
    saveList();
    listChanged = 1;
}

MAIN(jobject, GetFirstChannel)(JNIEnv *env, jclass c) {
    loadTable();
    iterator = 0;
    return makeChannel(env);
}

MAIN(jobject, GetNextChannel)(JNIEnv *env, jclass c) { return makeChannel(env); }

MAIN(jboolean, ConnectToEncoder)(JNIEnv *env, jclass c, jint id, jboolean isStreamId) { return connectTo(id); }

JNIEXPORT jint JNICALL Java_com_dallera_client_PlayerActivity_ClientPeekStatus(JNIEnv *env, jclass c) {
    return status;
}

JNIEXPORT jboolean JNICALL Java_com_dallera_client_AudioService_ClientStartPlayback(JNIEnv *env, jclass c, jint id) {
    if (connectedId != id && !connectTo(id)) return JNI_FALSE;
    playing = 1;
    setStatus(40);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dallera_client_AudioService_ClientStop(JNIEnv *env, jclass c) {
    Java_com_dallera_client_MainActivity_ClientStop(env, c);
}

JNIEXPORT jint JNICALL Java_com_dallera_client_AudioService_ClientStopPlayback(JNIEnv *env, jclass c) {
    playing = 0;
    setStatus(30);
    return 0;
}
