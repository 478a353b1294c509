/*
 * Stand-in for CtraInet.dll, the JNI bridge from net.jalvovia.wininet.JNIWinInetAdapter to
 * Windows' WinInet, and for the file-version call of net.jalvovia.wininet.FileVersion. Windows
 * is a host this machine lacks, so the WinInet calls are done here for real: HTTP/1.0 over
 * sockets, with WinInet's handles (session, connection, request), request headers, a request
 * body sent whole or written after HttpSendRequestEx, a response read as it arrives, and a cookie
 * jar per host (InternetSetCookie and the Set-Cookie of responses, unless a request asks for
 * INTERNET_FLAG_NO_COOKIES). A session opened with INTERNET_OPEN_TYPE_PROXY sends its requests to
 * the HTTP proxy of its proxy list, with the absolute URL in the request line, unless its bypass
 * list names the host; other access types connect directly. There is no dialog: InternetErrorDlg
 * answers ERROR_SUCCESS, and the proxy user name and password are empty. A failed call sets the
 * adapter's last_error_ to the WinInet error. Built as <home>/bin/ctraInet.dll, libctraInet.so and
 * libCtraInet.so, the names that the adapter and System.loadLibrary look for.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <fnmatch.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/socket.h>

#define ERROR_INVALID_HANDLE 6
#define ERROR_INVALID_PARAMETER 87
#define ERROR_INTERNET_NAME_NOT_RESOLVED 12007
#define ERROR_INTERNET_INVALID_OPTION 12009
#define ERROR_INTERNET_CANNOT_CONNECT 12029
#define ERROR_INTERNET_CONNECTION_ABORTED 12030
#define ERROR_HTTP_HEADER_NOT_FOUND 12150
#define ERROR_HTTP_INVALID_SERVER_RESPONSE 12152
#define INTERNET_FLAG_NO_COOKIES 0x80000
#define HTTP_ADDREQ_FLAG_REPLACE 0x80000000
#define INTERNET_OPEN_TYPE_PROXY 3

enum { H_FREE, H_SESSION, H_CONNECT, H_REQUEST };

struct handle {
    int type;
    char *agent;                /* session */
    char *proxy, *bypass;       /* session: its HTTP proxy, or NULL, and its bypass list */
    int proxyPort;
    char *host;                 /* connection */
    int port;
    int connect;                /* request: its connection */
    char *verb, *object;
    int flags;
    char *headers;              /* request headers, "Name: value\r\n" each */
    int fd;                     /* the request's socket, or -1 */
    int status;
    char *response;             /* the response's header lines after the status line */
    char *body;                 /* body bytes read with the headers */
    size_t bodyLength, bodyRead;
    long remaining;             /* body bytes still to come, -1 when unknown */
};

#define MAX_HANDLES 1024
static struct handle handles[MAX_HANDLES];

struct cookie { char *host, *name, *value; };
#define MAX_COOKIES 256
static struct cookie cookies[MAX_COOKIES];

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void setError(JNIEnv *env, jobject adapter, int error)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, adapter), "last_error_", "I");
    (*env)->SetIntField(env, adapter, field, error);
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

static int newHandle(int type)
{
    pthread_mutex_lock(&lock);
    int h = 0;
    for (int i = 1; i < MAX_HANDLES && h == 0; i++) {
        if (handles[i].type == H_FREE) {
            memset(&handles[i], 0, sizeof handles[i]);
            handles[i].type = type;
            handles[i].fd = -1;
            h = i;
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

static struct handle *getHandle(JNIEnv *env, jobject adapter, jint h, int type)
{
    if (h <= 0 || h >= MAX_HANDLES || handles[h].type != type) {
        setError(env, adapter, ERROR_INVALID_HANDLE);
        return NULL;
    }
    return &handles[h];
}

/* Forgets the response, closing its socket. */
static void endResponse(struct handle *r)
{
    if (r->fd >= 0) {
        shutdown(r->fd, SHUT_RDWR);
        close(r->fd);
    }
    r->fd = -1;
    free(r->response);
    free(r->body);
    r->response = r->body = NULL;
    r->status = 0;
}

/* ---------------------------------------------------------------- cookies */

static void setCookie(const char *host, const char *name, const char *value)
{
    pthread_mutex_lock(&lock);
    int free_slot = -1;
    for (int i = 0; i < MAX_COOKIES; i++) {
        if (cookies[i].host == NULL) {
            if (free_slot < 0)
                free_slot = i;
        } else if (strcasecmp(cookies[i].host, host) == 0 && strcmp(cookies[i].name, name) == 0) {
            free(cookies[i].value);
            cookies[i].value = strdup(value);
            free_slot = -2;
            break;
        }
    }
    if (free_slot >= 0) {
        cookies[free_slot].host = strdup(host);
        cookies[free_slot].name = strdup(name);
        cookies[free_slot].value = strdup(value);
    }
    pthread_mutex_unlock(&lock);
}

/* Stores "name=value[; attributes]" for the host. */
static void storeCookie(const char *host, const char *text)
{
    char *cookie = strndup(text, strcspn(text, ";\r\n"));
    char *equals = strchr(cookie, '=');
    if (equals != NULL) {
        *equals = 0;
        setCookie(host, cookie, equals + 1);
    }
    free(cookie);
}

/* The Cookie header for a host, or an empty string. */
static char *cookieHeader(const char *host)
{
    size_t size = 1;
    char *header = calloc(1, size);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_COOKIES; i++) {
        if (cookies[i].host != NULL && strcasecmp(cookies[i].host, host) == 0) {
            size += strlen(cookies[i].name) + strlen(cookies[i].value) + 12;
            header = realloc(header, size);
            sprintf(header + strlen(header), "%s%s=%s", *header ? "; " : "Cookie: ", cookies[i].name, cookies[i].value);
        }
    }
    pthread_mutex_unlock(&lock);
    if (*header)
        strcat(header, "\r\n");
    return header;
}

/* ---------------------------------------------------------------- requests */

/* Removes the headers of a name from "Name: value\r\n" lines. */
static void removeHeader(char *headers, const char *name, size_t nameLength)
{
    for (char *old = headers; old && *old;) {
        char *next = strstr(old, "\r\n") + 2;
        if (strncasecmp(old, name, nameLength) == 0 && old[nameLength] == ':')
            memmove(old, next, strlen(next) + 1);
        else
            old = next;
    }
}

/* Adds "Name:value" lines, replacing a header of the same name when asked to. */
static void addHeaders(struct handle *r, const char *text, int modifiers)
{
    char *copy = strdup(text);
    char *save = NULL;
    for (char *line = strtok_r(copy, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *colon = strchr(line, ':');
        if (colon == NULL)
            continue;
        size_t nameLength = colon - line;
        char *value = colon + 1 + strspn(colon + 1, " ");
        if (modifiers & HTTP_ADDREQ_FLAG_REPLACE)
            removeHeader(r->headers, line, nameLength);
        size_t length = r->headers ? strlen(r->headers) : 0;
        r->headers = realloc(r->headers, length + nameLength + strlen(value) + 5);
        sprintf(r->headers + length, "%.*s: %s\r\n", (int) nameLength, line, value);
    }
    free(copy);
}

static int writeAll(int fd, const void *data, size_t length)
{
    for (size_t done = 0; done < length;) {
        ssize_t n = send(fd, (const char *) data + done, length - done, MSG_NOSIGNAL);
        if (n <= 0)
            return 0;
        done += n;
    }
    return 1;
}

/* Takes the HTTP proxy of a proxy list ("[http=][http://]host[:port]" entries, spaces between). */
static void setProxy(struct handle *s, const char *list)
{
    char *copy = strdup(list), *save = NULL;
    for (char *entry = strtok_r(copy, " ", &save); entry && !s->proxy; entry = strtok_r(NULL, " ", &save)) {
        if (strncasecmp(entry, "http=", 5) == 0)
            entry += 5;
        else if (strchr(entry, '=') != NULL)
            continue;
        if (strncasecmp(entry, "http://", 7) == 0)
            entry += 7;
        size_t length = strcspn(entry, ":/");
        s->proxy = strndup(entry, length);
        s->proxyPort = entry[length] == ':' ? atoi(entry + length + 1) : 80;
    }
    free(copy);
}

/* Whether a bypass list (host names with wildcards and <local>, spaces or ';' between) names the host. */
static int bypassed(const char *list, const char *host)
{
    char *copy = strdup(list ? list : ""), *save = NULL;
    int found = 0;
    for (char *entry = strtok_r(copy, " ;", &save); entry && !found; entry = strtok_r(NULL, " ;", &save))
        found = strcasecmp(entry, "<local>") == 0 ? strchr(host, '.') == NULL : fnmatch(entry, host, FNM_CASEFOLD) == 0;
    free(copy);
    return found;
}

/* Connects and sends the request line and headers, with a Content-Length when total >= 0. */
static int sendRequest(JNIEnv *env, jobject adapter, struct handle *r, long total)
{
    struct handle *c = &handles[r->connect];
    struct handle *s = &handles[c->connect];
    endResponse(r);

    char port[16], serverPort[16];
    snprintf(port, sizeof port, "%d", c->port ? c->port : 80);
    /* through the proxy, the request line names the whole URL */
    int proxied = s->proxy != NULL && !bypassed(s->bypass, c->host);
    snprintf(serverPort, sizeof serverPort, "%d", proxied ? s->proxyPort : atoi(port));
    char *target;
    if (proxied)
        asprintf(&target, "http://%s:%s%s", c->host, port, r->object);
    else
        target = strdup(r->object);
    struct addrinfo hints = { 0 }, *addresses;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(proxied ? s->proxy : c->host, serverPort, &hints, &addresses) != 0) {
        free(target);
        setError(env, adapter, ERROR_INTERNET_NAME_NOT_RESOLVED);
        return 0;
    }
    for (struct addrinfo *a = addresses; a && r->fd < 0; a = a->ai_next) {
        r->fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (r->fd >= 0 && connect(r->fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(r->fd);
            r->fd = -1;
        }
    }
    freeaddrinfo(addresses);
    if (r->fd < 0) {
        free(target);
        setError(env, adapter, ERROR_INTERNET_CANNOT_CONNECT);
        return 0;
    }

    /* the body's length is ours to give */
    char *headers = strdup(r->headers ? r->headers : "");
    removeHeader(headers, "Content-Length", 14);
    char *cookie = (r->flags & INTERNET_FLAG_NO_COOKIES) ? strdup("") : cookieHeader(c->host);
    char *text;
    int length = asprintf(&text, "%s %s HTTP/1.0\r\nHost: %s:%s\r\nUser-Agent: %s\r\n%s%s",
                          r->verb, target, c->host, port, s->agent, cookie, headers);
    free(target);
    free(cookie);
    free(headers);
    char tail[48];
    if (total >= 0)
        snprintf(tail, sizeof tail, "Content-Length: %ld\r\n\r\n", total);
    else
        strcpy(tail, "\r\n");
    int ok = writeAll(r->fd, text, length) && writeAll(r->fd, tail, strlen(tail));
    free(text);
    if (!ok)
        setError(env, adapter, ERROR_INTERNET_CONNECTION_ABORTED);
    return ok;
}

static const char *findHeader(const char *headers, const char *name)
{
    size_t length = strlen(name);
    for (const char *line = headers; line && *line; line = strstr(line, "\r\n") ? strstr(line, "\r\n") + 2 : NULL) {
        if (strncasecmp(line, name, length) == 0 && line[length] == ':')
            return line + length + 1 + strspn(line + length + 1, " ");
    }
    return NULL;
}

/* Reads the status line and the headers; what follows them is the start of the body. */
static int readResponse(JNIEnv *env, jobject adapter, struct handle *r)
{
    size_t size = 0, capacity = 4096;
    char *data = malloc(capacity + 1);
    char *end = NULL;
    while (end == NULL) {
        if (size == capacity)
            data = realloc(data, (capacity *= 2) + 1);
        ssize_t n = recv(r->fd, data + size, capacity - size, 0);
        if (n <= 0)
            break;
        size += n;
        data[size] = 0;
        end = strstr(data, "\r\n\r\n");
    }
    int major, minor;
    if (end == NULL || sscanf(data, "HTTP/%d.%d %d", &major, &minor, &r->status) != 3) {
        free(data);
        r->status = 0;
        setError(env, adapter, ERROR_HTTP_INVALID_SERVER_RESPONSE);
        return 0;
    }
    char *firstHeader = strstr(data, "\r\n") + 2;
    r->response = strndup(firstHeader, end + 2 - firstHeader);
    r->bodyLength = size - (end + 4 - data);
    r->body = malloc(r->bodyLength + 1);
    memcpy(r->body, end + 4, r->bodyLength);
    r->bodyRead = 0;
    free(data);

    const char *length = findHeader(r->response, "Content-Length");
    r->remaining = length ? atol(length) - (long) r->bodyLength : -1;
    if (!(r->flags & INTERNET_FLAG_NO_COOKIES)) {
        for (const char *line = r->response; *line; line = strstr(line, "\r\n") + 2)
            if (strncasecmp(line, "Set-Cookie:", 11) == 0)
                storeCookie(handles[r->connect].host, line + 11 + strspn(line + 11, " "));
    }
    return 1;
}

/* ---------------------------------------------------------------- JNIWinInetAdapter */

#define ADAPTER(name) JNICALL Java_net_jalvovia_wininet_JNIWinInetAdapter_##name

JNIEXPORT void ADAPTER(initialize)(JNIEnv *env, jobject adapter)
{
    Dl_info info;
    jclass cls = (*env)->GetObjectClass(env, adapter);
    const char *file = dladdr((void *) &Java_net_jalvovia_wininet_JNIWinInetAdapter_initialize, &info) ? info.dli_fname : "ctraInet";
    (*env)->SetObjectField(env, adapter, (*env)->GetFieldID(env, cls, "wininet_filename_", "Ljava/lang/String;"), (*env)->NewStringUTF(env, file));
    /* the version of WinInet's INTERNET_VERSION_INFO, 1.2 */
    (*env)->SetIntField(env, adapter, (*env)->GetFieldID(env, cls, "wininet_major_version_", "I"), 1);
    (*env)->SetIntField(env, adapter, (*env)->GetFieldID(env, cls, "wininet_minor_version_", "I"), 2);
}

JNIEXPORT jboolean ADAPTER(supportsHttpSendRequestEx)(JNIEnv *env, jobject adapter)
{
    return JNI_TRUE;
}

JNIEXPORT jint ADAPTER(InternetOpen)(JNIEnv *env, jobject adapter, jstring agent, jint accessType, jstring proxy, jstring bypass, jint flags)
{
    int h = newHandle(H_SESSION);
    if (h != 0) {
        handles[h].agent = javaString(env, agent);
        if (accessType == INTERNET_OPEN_TYPE_PROXY && proxy != NULL) {
            char *list = javaString(env, proxy);
            setProxy(&handles[h], list);
            free(list);
            handles[h].bypass = javaString(env, bypass);
        }
    }
    return h;
}

JNIEXPORT jint ADAPTER(InternetConnect)(JNIEnv *env, jobject adapter, jint session, jstring server, jint port, jstring user, jstring password, jint service, jint flags, jintArray context)
{
    if (getHandle(env, adapter, session, H_SESSION) == NULL)
        return 0;
    int h = newHandle(H_CONNECT);
    if (h != 0) {
        handles[h].host = javaString(env, server);
        handles[h].port = port;
        handles[h].connect = session;
    }
    return h;
}

JNIEXPORT jint ADAPTER(HttpOpenRequest)(JNIEnv *env, jobject adapter, jint connect, jstring verb, jstring object, jstring version, jstring referrer, jstring acceptTypes, jint flags, jintArray context)
{
    if (getHandle(env, adapter, connect, H_CONNECT) == NULL)
        return 0;
    int h = newHandle(H_REQUEST);
    if (h != 0) {
        struct handle *r = &handles[h];
        r->connect = connect;
        r->verb = verb ? javaString(env, verb) : strdup("GET");
        r->object = object ? javaString(env, object) : strdup("/");
        r->flags = flags;
    }
    return h;
}

JNIEXPORT jboolean ADAPTER(HttpAddRequestHeaders)(JNIEnv *env, jobject adapter, jint request, jstring headers, jint length, jint modifiers)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL)
        return JNI_FALSE;
    char *text = javaString(env, headers);
    addHeaders(r, text, modifiers);
    free(text);
    return JNI_TRUE;
}

JNIEXPORT jboolean ADAPTER(HttpSendRequest)(JNIEnv *env, jobject adapter, jint request, jstring headers, jint headersLength, jbyteArray optional, jint optionalLength)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL)
        return JNI_FALSE;
    if (headers != NULL) {
        char *text = javaString(env, headers);
        addHeaders(r, text, 0);
        free(text);
    }
    if (!sendRequest(env, adapter, r, optional != NULL ? optionalLength : -1))
        return JNI_FALSE;
    if (optional != NULL && optionalLength > 0) {
        jbyte *data = (*env)->GetByteArrayElements(env, optional, NULL);
        int ok = writeAll(r->fd, data, optionalLength);
        (*env)->ReleaseByteArrayElements(env, optional, data, JNI_ABORT);
        if (!ok) {
            setError(env, adapter, ERROR_INTERNET_CONNECTION_ABORTED);
            return JNI_FALSE;
        }
    }
    return readResponse(env, adapter, r);
}

JNIEXPORT jboolean ADAPTER(HttpSendRequestEx)(JNIEnv *env, jobject adapter, jint request, jint total, jint flags)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    return r != NULL && sendRequest(env, adapter, r, total);
}

JNIEXPORT jboolean ADAPTER(InternetWriteFile)(JNIEnv *env, jobject adapter, jint request, jbyteArray buffer, jint length)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL)
        return JNI_FALSE;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int ok = r->fd >= 0 && writeAll(r->fd, data, length);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    if (!ok)
        setError(env, adapter, ERROR_INTERNET_CONNECTION_ABORTED);
    return ok;
}

JNIEXPORT jboolean ADAPTER(HttpEndRequest)(JNIEnv *env, jobject adapter, jint request)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    return r != NULL && readResponse(env, adapter, r);
}

JNIEXPORT jboolean ADAPTER(HttpQueryStatus)(JNIEnv *env, jobject adapter, jint request, jintArray status)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL || r->status == 0) {
        if (r != NULL)
            setError(env, adapter, ERROR_HTTP_HEADER_NOT_FOUND);
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, status, 0, 1, &r->status);
    return JNI_TRUE;
}

JNIEXPORT jboolean ADAPTER(HttpQueryContentLength)(JNIEnv *env, jobject adapter, jint request, jintArray length)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    const char *value = r ? findHeader(r->response, "Content-Length") : NULL;
    if (value == NULL) {
        if (r != NULL)
            setError(env, adapter, ERROR_HTTP_HEADER_NOT_FOUND);
        return JNI_FALSE;
    }
    jint n = atoi(value);
    (*env)->SetIntArrayRegion(env, length, 0, 1, &n);
    return JNI_TRUE;
}

JNIEXPORT jboolean ADAPTER(HttpQueryHeader)(JNIEnv *env, jobject adapter, jint request, jstring jname, jobjectArray value)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL)
        return JNI_FALSE;
    char *name = javaString(env, jname);
    const char *found = findHeader(r->response, name);
    free(name);
    char *text = found ? strndup(found, strcspn(found, "\r\n")) : NULL;
    (*env)->SetObjectArrayElement(env, value, 0, text ? (*env)->NewStringUTF(env, text) : NULL);
    free(text);
    if (found == NULL)
        setError(env, adapter, ERROR_HTTP_HEADER_NOT_FOUND);
    return found != NULL;
}

/* Fills one row of name and value for each response header, after the status line. */
JNIEXPORT jboolean ADAPTER(HttpQueryRawHeaders)(JNIEnv *env, jobject adapter, jint request, jobjectArray headers)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL || r->response == NULL) {
        if (r != NULL)
            setError(env, adapter, ERROR_HTTP_HEADER_NOT_FOUND);
        return JNI_FALSE;
    }
    jsize rows = (*env)->GetArrayLength(env, headers);
    jsize row = 0;
    for (const char *line = r->response; *line && row < rows; line = strstr(line, "\r\n") + 2) {
        size_t length = strstr(line, "\r\n") - line;
        const char *colon = memchr(line, ':', length);
        if (colon == NULL)
            continue;
        char *name = strndup(line, colon - line);
        const char *start = colon + 1 + strspn(colon + 1, " ");
        char *value = strndup(start, line + length - start);
        jobjectArray pair = (*env)->GetObjectArrayElement(env, headers, row++);
        (*env)->SetObjectArrayElement(env, pair, 0, (*env)->NewStringUTF(env, name));
        (*env)->SetObjectArrayElement(env, pair, 1, (*env)->NewStringUTF(env, value));
        free(name);
        free(value);
    }
    return JNI_TRUE;
}

/* Reads up to amount bytes of the body into buffer at offset; 0 bytes read is its end. */
JNIEXPORT jboolean ADAPTER(InternetReadFile)(JNIEnv *env, jobject adapter, jint request, jbyteArray buffer, jint offset, jint amount, jintArray bytesRead)
{
    struct handle *r = getHandle(env, adapter, request, H_REQUEST);
    if (r == NULL)
        return JNI_FALSE;
    jint n = 0;
    if (r->bodyRead < r->bodyLength) {
        n = r->bodyLength - r->bodyRead < (size_t) amount ? (jint) (r->bodyLength - r->bodyRead) : amount;
        (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) r->body + r->bodyRead);
        r->bodyRead += n;
    } else if (r->fd >= 0 && r->remaining != 0) {
        char *data = malloc(amount);
        size_t wanted = r->remaining > 0 && r->remaining < amount ? (size_t) r->remaining : (size_t) amount;
        ssize_t got = recv(r->fd, data, wanted, 0);
        if (got < 0) {
            free(data);
            setError(env, adapter, ERROR_INTERNET_CONNECTION_ABORTED);
            return JNI_FALSE;
        }
        (*env)->SetByteArrayRegion(env, buffer, offset, got, (jbyte *) data);
        free(data);
        n = got;
        if (r->remaining > 0)
            r->remaining -= got;
    }
    (*env)->SetIntArrayRegion(env, bytesRead, 0, 1, &n);
    return JNI_TRUE;
}

JNIEXPORT jboolean ADAPTER(InternetCloseHandle)(JNIEnv *env, jobject adapter, jint h)
{
    if (h <= 0 || h >= MAX_HANDLES || handles[h].type == H_FREE) {
        setError(env, adapter, ERROR_INVALID_HANDLE);
        return JNI_FALSE;
    }
    struct handle *handle = &handles[h];
    endResponse(handle);
    pthread_mutex_lock(&lock);
    free(handle->agent);
    free(handle->proxy);
    free(handle->bypass);
    free(handle->host);
    free(handle->verb);
    free(handle->object);
    free(handle->headers);
    handle->type = H_FREE;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean ADAPTER(InternetSetCookie)(JNIEnv *env, jobject adapter, jstring jurl, jstring jname, jstring jdata)
{
    if (jurl == NULL || jdata == NULL) {
        setError(env, adapter, ERROR_INVALID_PARAMETER);
        return JNI_FALSE;
    }
    char *url = javaString(env, jurl);
    char *name = javaString(env, jname);
    char *data = javaString(env, jdata);
    /* the host of scheme://host[:port]/path */
    char *host = strstr(url, "://") ? strstr(url, "://") + 3 : url;
    host[strcspn(host, ":/")] = 0;
    if (name != NULL) {
        char *value = strndup(data, strcspn(data, ";"));
        setCookie(host, name, value);
        free(value);
    } else {
        storeCookie(host, data);
    }
    free(url);
    free(name);
    free(data);
    return JNI_TRUE;
}

/* Only the proxy user name (43) and password (44) are asked for; there are none. */
JNIEXPORT jboolean ADAPTER(InternetQueryOption)(JNIEnv *env, jobject adapter, jint h, jint option, jobject buffer, jintArray length)
{
    if (option != 43 && option != 44) {
        setError(env, adapter, ERROR_INTERNET_INVALID_OPTION);
        return JNI_FALSE;
    }
    jclass sb = (*env)->GetObjectClass(env, buffer);
    (*env)->CallVoidMethod(env, buffer, (*env)->GetMethodID(env, sb, "setLength", "(I)V"), 0);
    jint zero = 0;
    (*env)->SetIntArrayRegion(env, length, 0, 1, &zero);
    return JNI_TRUE;
}

JNIEXPORT jint ADAPTER(InternetErrorDlg)(JNIEnv *env, jobject adapter, jint hwnd, jint request, jint error, jbyteArray data)
{
    return 0;
}

/* ---------------------------------------------------------------- FileVersion */

/* The file version of a Windows executable's version resource (VS_FIXEDFILEINFO), or 0.0.0.0. */
JNIEXPORT void JNICALL Java_net_jalvovia_wininet_FileVersion_getFileVersion(JNIEnv *env, jclass cls, jbyteArray jname, jshortArray groups)
{
    jsize length = (*env)->GetArrayLength(env, jname);
    char *name = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, jname, 0, length, (jbyte *) name);
    FILE *file = fopen(name, "rb");
    free(name);
    jshort version[4] = { 0, 0, 0, 0 };
    if (file != NULL) {
        unsigned char window[16];
        size_t filled = fread(window, 1, sizeof window, file);
        int ch = 0;
        while (filled == sizeof window) {
            if (window[0] == 0xBD && window[1] == 0x04 && window[2] == 0xEF && window[3] == 0xFE) {
                version[0] = window[10] | window[11] << 8;
                version[1] = window[8] | window[9] << 8;
                version[2] = window[14] | window[15] << 8;
                version[3] = window[12] | window[13] << 8;
                break;
            }
            if ((ch = fgetc(file)) == EOF)
                break;
            memmove(window, window + 1, sizeof window - 1);
            window[sizeof window - 1] = ch;
        }
        fclose(file);
    }
    (*env)->SetShortArrayRegion(env, groups, 0, 4, version);
}
