/*
 * Stand-in for the Win32 calls (kernel32, user32, advapi32) behind the native methods of
 * install.SystemTools and install.FileTimeUtils, built as <home>/bin/install.dll. Windows is a
 * host this machine lacks, so each call does its work here with the contract the Java code
 * relies on:
 *  - handles are small positive numbers; a named mutex is a file lock and a named event a file,
 *    both in the temp folder, so they are shared between processes;
 *  - the registry is a text file named by the system property win32.registry (default
 *    ~/.win32registry): a line "K <key>" for each key, "V <key> <value name> <type> <hex data>"
 *    for each value, fields separated by tabs;
 *  - MessageBox writes its title, text and buttons to stderr and reads the answer from stdin;
 *    without one (the end of stdin) it answers as a closed box would;
 *  - a file's creation time can't be set here: SetFileTime sets the access and modified times.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

#define ERROR_SUCCESS 0
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_MORE_DATA 234
#define WAIT_OBJECT_0 0
#define WAIT_TIMEOUT 0x102
#define WAIT_FAILED -1
#define INFINITE -1
#define REG_SZ 1
#define REG_DWORD 4

enum { H_FREE, H_FILE, H_MUTEX, H_EVENT, H_KEY };

struct handle { int type; int fd; char *name; };

#define MAX_HANDLES 256
static struct handle handles[MAX_HANDLES];

static int newHandle(int type, int fd, const char *name)
{
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (handles[i].type == H_FREE) {
            handles[i].type = type;
            handles[i].fd = fd;
            handles[i].name = name ? strdup(name) : NULL;
            return i;
        }
    }
    return 0;
}

static struct handle *getHandle(jint h)
{
    if (h <= 0 || h >= MAX_HANDLES || handles[h].type == H_FREE)
        return NULL;
    return &handles[h];
}

static jboolean closeHandle(jint h)
{
    struct handle *handle = getHandle(h);
    if (handle == NULL)
        return JNI_FALSE;
    if (handle->fd >= 0)
        close(handle->fd);
    free(handle->name);
    handle->type = H_FREE;
    return JNI_TRUE;
}

static char *javaString(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static const char *tempDir(void)
{
    const char *dir = getenv("TMPDIR");
    return dir && *dir ? dir : "/tmp";
}

/* The file standing for a named kernel object: <temp>/win32-<kind>-<name>. */
static char *objectPath(const char *kind, const char *name)
{
    char *path;
    if (asprintf(&path, "%s/win32-%s-%s", tempDir(), kind, name) < 0)
        return NULL;
    for (char *p = path + strlen(tempDir()) + 1; *p; p++)
        if (*p == '/')
            *p = '_';
    return path;
}

/* ---------------------------------------------------------------- kernel objects */

/* Opens the file of a named kernel object as a handle of the given type; 0 when it can't. */
static int openObject(JNIEnv *env, const char *kind, int type, jstring jname, int flags)
{
    char *name = javaString(env, jname);
    char *path = objectPath(kind, name ? name : "");
    int fd = open(path, O_RDWR | O_CREAT | flags, 0666);
    int h = fd < 0 ? 0 : newHandle(type, fd, path);
    if (fd >= 0 && h == 0)
        close(fd);
    free(path);
    free(name);
    return h;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_CreateMutex(JNIEnv *env, jclass cls, jint attributes, jboolean initialOwner, jstring jname)
{
    int h = openObject(env, "mutex", H_MUTEX, jname, 0);
    /* the first process asking for ownership gets it; the others wait for it */
    if (h != 0 && initialOwner)
        flock(handles[h].fd, LOCK_EX | LOCK_NB);
    return h;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_CreateEvent(JNIEnv *env, jclass cls, jint attributes, jboolean manualReset, jboolean initialState, jstring jname)
{
    int h = openObject(env, "event", H_EVENT, jname, initialState ? O_TRUNC : 0);
    if (h != 0 && initialState)
        write(handles[h].fd, "1", 1);
    return h;
}

JNIEXPORT jboolean JNICALL Java_install_SystemTools_SetEvent(JNIEnv *env, jclass cls, jint h)
{
    struct handle *handle = getHandle(h);
    if (handle == NULL || handle->type != H_EVENT)
        return JNI_FALSE;
    return pwrite(handle->fd, "1", 1, 0) == 1;
}

static int eventSignalled(struct handle *handle)
{
    char c = 0;
    return pread(handle->fd, &c, 1, 0) == 1 && c == '1';
}

JNIEXPORT jint JNICALL Java_install_SystemTools_WaitForSingleObject(JNIEnv *env, jclass cls, jint h, jint millis)
{
    struct handle *handle = getHandle(h);
    if (handle == NULL || (handle->type != H_MUTEX && handle->type != H_EVENT))
        return WAIT_FAILED;
    if (handle->type == H_MUTEX && millis == INFINITE)
        return flock(handle->fd, LOCK_EX) == 0 ? WAIT_OBJECT_0 : WAIT_FAILED;
    for (long waited = 0;; waited += 10) {
        if (handle->type == H_MUTEX ? flock(handle->fd, LOCK_EX | LOCK_NB) == 0 : eventSignalled(handle))
            return WAIT_OBJECT_0;
        if (millis != INFINITE && waited >= millis)
            return WAIT_TIMEOUT;
        usleep(10000);
    }
}

JNIEXPORT jboolean JNICALL Java_install_SystemTools_CloseHandle(JNIEnv *env, jclass cls, jint h)
{
    return closeHandle(h);
}

/* ---------------------------------------------------------------- environment and system */

/* Copies value and its NUL when it fits in size bytes, returning its length; otherwise returns
   the size it needs, NUL included. */
static jint copyOut(JNIEnv *env, const char *value, jbyteArray buffer, jint size)
{
    jint length = strlen(value);
    if (buffer == NULL || length + 1 > size)
        return length + 1;
    (*env)->SetByteArrayRegion(env, buffer, 0, length + 1, (const jbyte *) value);
    return length;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_GetTempPath(JNIEnv *env, jclass cls, jint size, jbyteArray buffer)
{
    char *path;
    const char *dir = tempDir();
    /* the path ends with a separator */
    if (asprintf(&path, "%s%s", dir, dir[strlen(dir) - 1] == '/' ? "" : "/") < 0)
        return 0;
    jint rc = copyOut(env, path, buffer, size);
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_GetEnvironmentVariable(JNIEnv *env, jclass cls, jstring jname, jbyteArray buffer, jint size)
{
    char *name = javaString(env, jname);
    const char *value = getenv(name);
    free(name);
    return value == NULL ? 0 : copyOut(env, value, buffer, size);
}

JNIEXPORT jboolean JNICALL Java_install_SystemTools_SetEnvironmentVariable(JNIEnv *env, jclass cls, jstring jname, jstring jvalue)
{
    char *name = javaString(env, jname);
    char *value = javaString(env, jvalue);
    int rc = value ? setenv(name, value, 1) : unsetenv(name);
    free(name);
    free(value);
    return rc == 0;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_GetShortPathName(JNIEnv *env, jclass cls, jstring jlong, jbyteArray buffer, jint size)
{
    char *path = javaString(env, jlong);
    struct stat st;
    /* long names are the short names here; a missing file fails as on Windows */
    jint rc = stat(path, &st) == 0 ? copyOut(env, path, buffer, size) : 0;
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_GetDiskFreeSpaceEx(JNIEnv *env, jclass cls, jstring jroot, jlongArray available, jlongArray total, jlongArray totalFree)
{
    char *root = javaString(env, jroot);
    struct statvfs fs;
    int rc = statvfs(root, &fs);
    free(root);
    if (rc != 0)
        return 0;
    jlong values[3] = { (jlong) fs.f_bavail * fs.f_frsize, (jlong) fs.f_blocks * fs.f_frsize, (jlong) fs.f_bfree * fs.f_frsize };
    (*env)->SetLongArrayRegion(env, available, 0, 1, &values[0]);
    (*env)->SetLongArrayRegion(env, total, 0, 1, &values[1]);
    (*env)->SetLongArrayRegion(env, totalFree, 0, 1, &values[2]);
    return 1;
}

static void setIntField(JNIEnv *env, jobject object, const char *name, jint value)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I");
    (*env)->SetIntField(env, object, field, value);
}

JNIEXPORT jboolean JNICALL Java_install_SystemTools_GetVersionEx(JNIEnv *env, jclass cls, jobject info)
{
    /* Windows XP: the NT platform (2), version 5.1, build 2600 */
    setIntField(env, info, "dwMajorVersion", 5);
    setIntField(env, info, "dwMinorVersion", 1);
    setIntField(env, info, "dwBuildNumber", 2600);
    setIntField(env, info, "dwPlatformId", 2);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_install_SystemTools_CopyFile(JNIEnv *env, jclass cls, jstring jsource, jstring jdest, jboolean failIfExists)
{
    char *source = javaString(env, jsource);
    char *dest = javaString(env, jdest);
    jboolean ok = JNI_FALSE;
    struct stat st;
    int in = open(source, O_RDONLY);
    if (in >= 0 && fstat(in, &st) == 0 && S_ISREG(st.st_mode)) {
        int out = open(dest, O_WRONLY | O_CREAT | O_TRUNC | (failIfExists ? O_EXCL : 0), st.st_mode & 0777);
        if (out >= 0) {
            char buffer[65536];
            ssize_t n;
            ok = JNI_TRUE;
            while ((n = read(in, buffer, sizeof buffer)) > 0)
                if (write(out, buffer, n) != n)
                    ok = JNI_FALSE;
            if (n < 0)
                ok = JNI_FALSE;
            /* the copy keeps the file's times, as CopyFile does */
            struct timespec times[2] = { st.st_atim, st.st_mtim };
            futimens(out, times);
            close(out);
        }
    }
    if (in >= 0)
        close(in);
    free(source);
    free(dest);
    return ok;
}

/* ---------------------------------------------------------------- MessageBox */

JNIEXPORT jint JNICALL Java_install_SystemTools_MessageBox(JNIEnv *env, jclass cls, jint hwnd, jstring jtext, jstring jcaption, jint flags)
{
    static const char *names[] = { "OK", "Cancel", "Abort", "Retry", "Ignore", "Yes", "No" };
    static const int ids[] = { 1, 2, 3, 4, 5, 6, 7 };
    /* the buttons of each box type, and the answer of the box when it is closed */
    static const int buttons[6][4] = { { 0, -1 }, { 0, 1, -1 }, { 2, 3, 4, -1 }, { 5, 6, 1, -1 }, { 5, 6, -1 }, { 3, 1, -1 } };
    static const int closed[6] = { 1, 2, 3, 2, 7, 2 };
    int type = flags & 0xF;
    if (type > 5)
        type = 0;

    char *text = javaString(env, jtext);
    char *caption = javaString(env, jcaption);
    fprintf(stderr, "\n[%s]\n%s\n", caption ? caption : "", text ? text : "");
    for (int i = 0; buttons[type][i] >= 0; i++)
        fprintf(stderr, "%s(%c)%s", i ? " / " : "", names[buttons[type][i]][0], names[buttons[type][i]] + 1);
    fprintf(stderr, "? ");
    fflush(stderr);
    free(text);
    free(caption);

    char line[64];
    if (fgets(line, sizeof line, stdin) != NULL)
        for (int i = 0; buttons[type][i] >= 0; i++)
            if (strncasecmp(line, names[buttons[type][i]], 1) == 0)
                return ids[buttons[type][i]];
    return closed[type];
}

/* ---------------------------------------------------------------- registry */

static char *registryPath(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "win32.registry"));
    char *path = javaString(env, value);
    if (path == NULL && asprintf(&path, "%s/.win32registry", getenv("HOME") ? getenv("HOME") : ".") < 0)
        path = NULL;
    return path;
}

/* The registry file, locked and read whole; registryClose writes it back when changed. */
struct registry { int fd; char *text; int changed; };

static int registryOpen(JNIEnv *env, struct registry *reg)
{
    char *path = registryPath(env);
    reg->fd = open(path, O_RDWR | O_CREAT, 0600);
    free(path);
    reg->changed = 0;
    if (reg->fd < 0)
        return 0;
    flock(reg->fd, LOCK_EX);
    off_t size = lseek(reg->fd, 0, SEEK_END);
    reg->text = calloc(size + 1, 1);
    pread(reg->fd, reg->text, size, 0);
    return 1;
}

static void registryClose(struct registry *reg)
{
    if (reg->changed) {
        ftruncate(reg->fd, 0);
        pwrite(reg->fd, reg->text, strlen(reg->text), 0);
    }
    free(reg->text);
    close(reg->fd);
}

/* The line starting with prefix (compared without case), or NULL. */
static char *findLine(char *text, const char *prefix)
{
    size_t length = strlen(prefix);
    for (char *line = text; *line; line = strchr(line, '\n') + 1) {
        if (strncasecmp(line, prefix, length) == 0)
            return line;
        if (strchr(line, '\n') == NULL)
            break;
    }
    return NULL;
}

static void removeLine(struct registry *reg, char *line)
{
    char *end = strchr(line, '\n');
    memmove(line, end ? end + 1 : line + strlen(line), strlen(end ? end + 1 : "") + 1);
    reg->changed = 1;
}

static void appendLine(struct registry *reg, const char *line)
{
    size_t length = strlen(reg->text);
    reg->text = realloc(reg->text, length + strlen(line) + 2);
    sprintf(reg->text + length, "%s\n", line);
    reg->changed = 1;
}

/* The full name of a key below an open key or a predefined root, e.g. HKEY_CURRENT_USER\Software. */
static char *keyPath(JNIEnv *env, jint hkey, jstring jsub)
{
    static const char *roots[] = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_PERFORMANCE_DATA" };
    const char *base;
    if ((unsigned) hkey >= 0x80000000u && (unsigned) hkey <= 0x80000004u)
        base = roots[(unsigned) hkey - 0x80000000u];
    else if (getHandle(hkey) != NULL && getHandle(hkey)->type == H_KEY)
        base = getHandle(hkey)->name;
    else
        return NULL;
    char *sub = javaString(env, jsub);
    char *path;
    if (asprintf(&path, "%s%s%s", base, sub && *sub ? "\\" : "", sub ? sub : "") < 0)
        path = NULL;
    free(sub);
    return path;
}

static int keyExists(struct registry *reg, const char *path)
{
    char *prefix;
    if (strchr(path, '\\') == NULL)
        return 1;
    asprintf(&prefix, "K\t%s\n", path);
    int found = findLine(reg->text, prefix) != NULL;
    free(prefix);
    return found;
}

static jint openKey(JNIEnv *env, jint hkey, jstring jsub, int create, jintArray result, jintArray disposition)
{
    struct registry reg;
    char *path = keyPath(env, hkey, jsub);
    if (path == NULL || !registryOpen(env, &reg)) {
        free(path);
        return ERROR_FILE_NOT_FOUND;
    }
    jint rc = ERROR_SUCCESS;
    jint created = 2; /* REG_OPENED_EXISTING_KEY */
    if (!keyExists(&reg, path)) {
        if (!create) {
            rc = ERROR_FILE_NOT_FOUND;
        } else {
            /* the key and every missing key above it */
            created = 1; /* REG_CREATED_NEW_KEY */
            for (char *sep = strchr(path, '\\'); sep; sep = strchr(sep + 1, '\\')) {
                char *parent = strndup(path, strchr(sep + 1, '\\') ? (size_t) (strchr(sep + 1, '\\') - path) : strlen(path));
                if (!keyExists(&reg, parent)) {
                    char *line;
                    asprintf(&line, "K\t%s", parent);
                    appendLine(&reg, line);
                    free(line);
                }
                free(parent);
            }
        }
    }
    registryClose(&reg);
    if (rc == ERROR_SUCCESS) {
        jint h = newHandle(H_KEY, -1, path);
        (*env)->SetIntArrayRegion(env, result, 0, 1, &h);
        if (disposition != NULL)
            (*env)->SetIntArrayRegion(env, disposition, 0, 1, &created);
    }
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegOpenKeyEx(JNIEnv *env, jclass cls, jint hkey, jstring jsub, jint reserved, jint sam, jintArray result)
{
    return openKey(env, hkey, jsub, 0, result, NULL);
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegCreateKeyEx(JNIEnv *env, jclass cls, jint hkey, jstring jsub, jint reserved, jstring className, jint options, jint sam, jint security, jintArray result, jintArray disposition)
{
    return openKey(env, hkey, jsub, 1, result, disposition);
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegCloseKey(JNIEnv *env, jclass cls, jint hkey)
{
    struct handle *handle = getHandle(hkey);
    if (handle == NULL || handle->type != H_KEY)
        return 6; /* ERROR_INVALID_HANDLE */
    closeHandle(hkey);
    return ERROR_SUCCESS;
}

/* The prefix of a value's line: "V\t<key>\t<name>\t". */
static char *valuePrefix(JNIEnv *env, jint hkey, jstring jname)
{
    struct handle *handle = getHandle(hkey);
    if (handle == NULL || handle->type != H_KEY)
        return NULL;
    char *name = javaString(env, jname);
    char *prefix;
    asprintf(&prefix, "V\t%s\t%s\t", handle->name, name ? name : "");
    free(name);
    return prefix;
}

static jint setValue(JNIEnv *env, jint hkey, jstring jname, jint type, const unsigned char *data, jint size)
{
    struct registry reg;
    char *prefix = valuePrefix(env, hkey, jname);
    if (prefix == NULL)
        return 6;
    if (!registryOpen(env, &reg)) {
        free(prefix);
        return 5; /* ERROR_ACCESS_DENIED */
    }
    char *old = findLine(reg.text, prefix);
    if (old != NULL)
        removeLine(&reg, old);
    char *line = malloc(strlen(prefix) + 16 + 2 * size + 1);
    char *p = line + sprintf(line, "%s%d\t", prefix, type);
    for (int i = 0; i < size; i++)
        p += sprintf(p, "%02x", data[i]);
    appendLine(&reg, line);
    registryClose(&reg);
    free(line);
    free(prefix);
    return ERROR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegSetValueEx__ILjava_lang_String_2II_3BI(JNIEnv *env, jclass cls, jint hkey, jstring jname, jint reserved, jint type, jbyteArray jdata, jint size)
{
    jbyte *data = (*env)->GetByteArrayElements(env, jdata, NULL);
    jint rc = setValue(env, hkey, jname, type, (unsigned char *) data, size);
    (*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
    return rc;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegSetValueEx__ILjava_lang_String_2II_3II(JNIEnv *env, jclass cls, jint hkey, jstring jname, jint reserved, jint type, jintArray jdata, jint size)
{
    jint value;
    (*env)->GetIntArrayRegion(env, jdata, 0, 1, &value);
    /* a DWORD is stored little-endian */
    unsigned char data[4] = { value & 0xFF, (value >> 8) & 0xFF, (value >> 16) & 0xFF, (value >> 24) & 0xFF };
    return setValue(env, hkey, jname, type, data, size < 4 ? size : 4);
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegQueryValueEx(JNIEnv *env, jclass cls, jint hkey, jstring jname, jint reserved, jintArray jtype, jobject buffer, jintArray jlength)
{
    struct registry reg;
    char *prefix = valuePrefix(env, hkey, jname);
    if (prefix == NULL)
        return 6;
    if (!registryOpen(env, &reg)) {
        free(prefix);
        return ERROR_FILE_NOT_FOUND;
    }
    jint rc = ERROR_FILE_NOT_FOUND;
    char *line = findLine(reg.text, prefix);
    if (line != NULL) {
        int type = 0;
        char *hex = line + strlen(prefix);
        sscanf(hex, "%d", &type);
        hex = strchr(hex, '\t') + 1;
        int size = (strchr(hex, '\n') ? strchr(hex, '\n') - hex : (long) strlen(hex)) / 2;
        char *data = calloc(size + 1, 1);
        for (int i = 0; i < size; i++)
            sscanf(hex + 2 * i, "%2hhx", (unsigned char *) &data[i]);
        char text[16];
        if (type == REG_DWORD) {
            unsigned char *b = (unsigned char *) data;
            snprintf(text, sizeof text, "%d", (int) (b[0] | b[1] << 8 | b[2] << 16 | (unsigned) b[3] << 24));
        }
        const char *value = type == REG_DWORD ? text : data;
        jint capacity;
        (*env)->GetIntArrayRegion(env, jlength, 0, 1, &capacity);
        jint needed = type == REG_DWORD ? 4 : (jint) strlen(value) + 1;
        rc = needed > capacity ? ERROR_MORE_DATA : ERROR_SUCCESS;
        if (rc == ERROR_SUCCESS && buffer != NULL) {
            jclass sb = (*env)->GetObjectClass(env, buffer);
            (*env)->CallVoidMethod(env, buffer, (*env)->GetMethodID(env, sb, "setLength", "(I)V"), 0);
            (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), (*env)->NewStringUTF(env, value));
        }
        (*env)->SetIntArrayRegion(env, jtype, 0, 1, &type);
        (*env)->SetIntArrayRegion(env, jlength, 0, 1, &needed);
        free(data);
    }
    registryClose(&reg);
    free(prefix);
    return rc;
}

JNIEXPORT jint JNICALL Java_install_SystemTools_RegDeleteValue(JNIEnv *env, jclass cls, jint hkey, jstring jname)
{
    struct registry reg;
    char *prefix = valuePrefix(env, hkey, jname);
    if (prefix == NULL)
        return 6;
    jint rc = ERROR_FILE_NOT_FOUND;
    if (registryOpen(env, &reg)) {
        char *line = findLine(reg.text, prefix);
        if (line != NULL) {
            removeLine(&reg, line);
            rc = ERROR_SUCCESS;
        }
        registryClose(&reg);
    }
    free(prefix);
    return rc;
}

/* ---------------------------------------------------------------- FileTimeUtils */

/* 100-nanosecond intervals between 1601-01-01 and 1970-01-01 */
#define EPOCH_DIFFERENCE 116444736000000000LL

static jint getShortField(JNIEnv *env, jobject object, jclass cls, const char *name)
{
    return (*env)->GetShortField(env, object, (*env)->GetFieldID(env, cls, name, "S"));
}

JNIEXPORT jboolean JNICALL Java_install_FileTimeUtils_SystemTimeToFileTime(JNIEnv *env, jclass cls, jobject st, jobject ft)
{
    jclass stClass = (*env)->GetObjectClass(env, st);
    struct tm tm = { 0 };
    tm.tm_year = getShortField(env, st, stClass, "wYear") - 1900;
    tm.tm_mon = getShortField(env, st, stClass, "wMonth") - 1;
    tm.tm_mday = getShortField(env, st, stClass, "wDay");
    tm.tm_hour = getShortField(env, st, stClass, "wHour");
    tm.tm_min = getShortField(env, st, stClass, "wMinute");
    tm.tm_sec = getShortField(env, st, stClass, "wSecond");
    jint millis = getShortField(env, st, stClass, "wMilliseconds");
    if (tm.tm_year < 1601 - 1900 || tm.tm_mon < 0 || tm.tm_mon > 11 || tm.tm_mday < 1 || tm.tm_mday > 31
        || tm.tm_hour > 23 || tm.tm_min > 59 || tm.tm_sec > 59 || millis > 999)
        return JNI_FALSE;
    long long filetime = ((long long) timegm(&tm) * 1000 + millis) * 10000 + EPOCH_DIFFERENCE;
    setIntField(env, ft, "lowDateTime", (jint) filetime);
    setIntField(env, ft, "highDateTime", (jint) (filetime >> 32));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_install_FileTimeUtils_CreateFile(JNIEnv *env, jclass cls, jstring jname, jint access, jint share, jint security, jint disposition, jint attributes, jint htemplate)
{
    char *name = javaString(env, jname);
    /* GENERIC_WRITE 0x40000000; only OPEN_EXISTING (3) is asked for */
    int fd = open(name, (access & 0x40000000) ? O_WRONLY : O_RDONLY);
    jint h = fd < 0 ? -1 : newHandle(H_FILE, fd, name);
    free(name);
    return h;
}

static struct timespec toTimespec(JNIEnv *env, jobject ft)
{
    jclass cls = (*env)->GetObjectClass(env, ft);
    long long low = (unsigned) (*env)->GetIntField(env, ft, (*env)->GetFieldID(env, cls, "lowDateTime", "I"));
    long long high = (*env)->GetIntField(env, ft, (*env)->GetFieldID(env, cls, "highDateTime", "I"));
    long long intervals = (high << 32 | low) - EPOCH_DIFFERENCE;
    struct timespec ts = { intervals / 10000000, (intervals % 10000000) * 100 };
    if (ts.tv_nsec < 0) {
        ts.tv_sec -= 1;
        ts.tv_nsec += 1000000000;
    }
    return ts;
}

JNIEXPORT jboolean JNICALL Java_install_FileTimeUtils_SetFileTime(JNIEnv *env, jclass cls, jint h, jobject creation, jobject access, jobject write)
{
    struct handle *handle = getHandle(h);
    if (handle == NULL || handle->type != H_FILE)
        return JNI_FALSE;
    struct timespec times[2] = { { 0, UTIME_OMIT }, { 0, UTIME_OMIT } };
    if (access != NULL)
        times[0] = toTimespec(env, access);
    if (write != NULL)
        times[1] = toTimespec(env, write);
    return futimens(handle->fd, times) == 0;
}

JNIEXPORT void JNICALL Java_install_FileTimeUtils_CloseHandle(JNIEnv *env, jclass cls, jint h)
{
    closeHandle(h);
}
