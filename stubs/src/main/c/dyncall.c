/*
 * libdyncall: the native side of com.veltera.so.DynamicCall, the CALL handler for routines in
 * native (C) libraries. The project's build compiles it with gcc (pom.xml, exec-maven-plugin, into
 * the build directory); the JVM finds it through java.library.path.
 *
 *   init()                      clears the table of opened libraries
 *   peerOpen(name)              dlopen of the library (null: the process itself); true when open
 *   peerCall(routine, conv, a)  finds the routine in the opened libraries, in the order they were
 *                               opened, and calls it; the result is the routine's return register
 *                               as a long. A routine that is not found throws RuntimeException.
 *   peerClose(name)             dlclose of an opened library; "" when closed, else the reason
 *
 * Arguments (at most 256; the call convention is the platform's C convention):
 *   null                        a NULL pointer
 *   Byte, Short, Integer, Long  by value, widened to a machine word
 *   Boolean, Character          by value (0/1, the UTF-16 code)
 *   String                      by reference to a NUL-terminated copy of its UTF-8 bytes
 *   byte[]                      by reference to a copy of the bytes, copied back after the call
 *   a data item (CobolVar)      by reference to a copy of its bytes (getMemory from getOffset,
 *                               getLength bytes), copied back into the item's memory after the call
 * Anything else throws IllegalArgumentException. Every argument goes in an integer register or
 * stack word, so routines taking floating point arguments cannot be called.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LIBS 256
#define MAX_ARGS 256

typedef intptr_t word;

struct lib {
	char *name;		/* NULL for the process itself */
	void *handle;
};

static struct lib libs[MAX_LIBS];
static int nlibs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int same_name(const char *a, const char *b)
{
	if (a == NULL || b == NULL) {
		return a == b;
	}
	return strcmp(a, b) == 0;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) {
		(*env)->ThrowNew(env, c, msg);
	}
}

/* The argument classes, looked up once by init (a class that cannot be found stays NULL). */
enum { C_BYTE, C_SHORT, C_INTEGER, C_LONG, C_BOOLEAN, C_CHARACTER, C_STRING, C_BYTES, C_ITEM, N_CLASSES };
static const char *class_names[N_CLASSES] = {
	"java/lang/Byte", "java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Boolean",
	"java/lang/Character", "java/lang/String", "[B", "com/veltera/types/CobolVar"
};
static jclass classes[N_CLASSES];

JNIEXPORT void JNICALL Java_com_veltera_so_DynamicCall_init(JNIEnv *env, jclass cls)
{
	int i;

	for (i = 0; i < N_CLASSES; i++) {
		jclass c = (*env)->FindClass(env, class_names[i]);
		if (c == NULL) {
			(*env)->ExceptionClear(env);
		} else {
			classes[i] = (jclass) (*env)->NewGlobalRef(env, c);
			(*env)->DeleteLocalRef(env, c);
		}
	}
	pthread_mutex_lock(&lock);
	nlibs = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_veltera_so_DynamicCall_peerOpen(JNIEnv *env, jclass cls, jstring jname)
{
	const char *name = NULL;
	jboolean ok = JNI_FALSE;
	int i;

	if (jname != NULL && (name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < nlibs; i++) {
		if (same_name(libs[i].name, name)) {
			ok = JNI_TRUE;
			break;
		}
	}
	if (!ok && nlibs < MAX_LIBS) {
		void *h = dlopen(name, RTLD_NOW | RTLD_GLOBAL);
		if (h != NULL) {
			libs[nlibs].name = name != NULL ? strdup(name) : NULL;
			libs[nlibs].handle = h;
			nlibs++;
			ok = JNI_TRUE;
		}
	}
	pthread_mutex_unlock(&lock);
	if (name != NULL) {
		(*env)->ReleaseStringUTFChars(env, jname, name);
	}
	return ok;
}

JNIEXPORT jstring JNICALL Java_com_veltera_so_DynamicCall_peerClose(JNIEnv *env, jclass cls, jstring jname)
{
	const char *name = NULL;
	const char *result = "library not open";
	int i;

	if (jname != NULL && (name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL) {
		return NULL;
	}
	pthread_mutex_lock(&lock);
	for (i = 0; i < nlibs; i++) {
		if (same_name(libs[i].name, name)) {
			if (dlclose(libs[i].handle) == 0) {
				result = "";
			} else {
				result = dlerror();
			}
			free(libs[i].name);
			memmove(&libs[i], &libs[i + 1], (nlibs - i - 1) * sizeof(struct lib));
			nlibs--;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	if (name != NULL) {
		(*env)->ReleaseStringUTFChars(env, jname, name);
	}
	return (*env)->NewStringUTF(env, result != NULL ? result : "");
}

static void *find_routine(const char *name)
{
	void *fn = NULL;
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < nlibs && fn == NULL; i++) {
		fn = dlsym(libs[i].handle, name);
	}
	pthread_mutex_unlock(&lock);
	return fn;
}

/* An argument passed by reference: the native copy and where it goes back to. */
struct ref {
	char *buf;
	jbyteArray array;	/* NULL: nothing is copied back */
	jint offset;
	jint len;
};

#define A4(i) a[i], a[i + 1], a[i + 2], a[i + 3]
#define A8(i) A4(i), A4(i + 4)
#define A16(i) A8(i), A8(i + 8)
#define A32(i) A16(i), A16(i + 16)
#define A64(i) A32(i), A32(i + 32)
#define A128(i) A64(i), A64(i + 64)
#define A256(i) A128(i), A128(i + 128)
#define W4 word, word, word, word
#define W8 W4, W4
#define W16 W8, W8
#define W32 W16, W16
#define W64 W32, W32
#define W128 W64, W64
#define W256 W128, W128

/*
 * Calls fn with n words. The routine is called through a prototype of at least n word
 * parameters; the caller removes the arguments, so a routine that takes fewer ignores the rest.
 */
static word call_words(void *fn, int n, word *a)
{
	if (n <= 8) {
		return ((word (*)(W8)) fn)(A8(0));
	} else if (n <= 16) {
		return ((word (*)(W16)) fn)(A16(0));
	} else if (n <= 32) {
		return ((word (*)(W32)) fn)(A32(0));
	} else if (n <= 64) {
		return ((word (*)(W64)) fn)(A64(0));
	} else if (n <= 128) {
		return ((word (*)(W128)) fn)(A128(0));
	}
	return ((word (*)(W256)) fn)(A256(0));
}

static int is_instance(JNIEnv *env, jobject o, int cls)
{
	return classes[cls] != NULL && (*env)->IsInstanceOf(env, o, classes[cls]);
}

static jmethodID method_id(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return m;
}

static int int_method(JNIEnv *env, jobject o, const char *name, jint *result)
{
	jmethodID m = method_id(env, o, name, "()I");
	if (m == NULL) {
		return 0;
	}
	*result = (*env)->CallIntMethod(env, o, m);
	return !(*env)->ExceptionCheck(env);
}

/* Copies the bytes array[offset .. offset+len) into a new buffer with a NUL after them. */
static int make_ref(JNIEnv *env, struct ref *r, jbyteArray array, jint offset, jint len)
{
	if (offset < 0 || len < 0 || offset + len > (*env)->GetArrayLength(env, array)) {
		throw_new(env, "java/lang/IllegalArgumentException", "data item outside its memory");
		return 0;
	}
	r->buf = calloc((size_t) len + 1, 1);
	if (r->buf == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "dyncall");
		return 0;
	}
	(*env)->GetByteArrayRegion(env, array, offset, len, (jbyte *) r->buf);
	r->array = array;
	r->offset = offset;
	r->len = len;
	return 1;
}

/* Turns one Java argument into a word; 0 when an exception is pending. */
static int marshal(JNIEnv *env, jobject o, word *w, struct ref *r)
{
	jint i;

	if (o == NULL) {
		*w = 0;
		return 1;
	}
	if (is_instance(env, o, C_BYTE) || is_instance(env, o, C_SHORT)
			|| is_instance(env, o, C_INTEGER) || is_instance(env, o, C_LONG)) {
		jmethodID m = method_id(env, o, "longValue", "()J");
		*w = (word) (*env)->CallLongMethod(env, o, m);
		return !(*env)->ExceptionCheck(env);
	}
	if (is_instance(env, o, C_BOOLEAN)) {
		jmethodID m = method_id(env, o, "booleanValue", "()Z");
		*w = (*env)->CallBooleanMethod(env, o, m) ? 1 : 0;
		return !(*env)->ExceptionCheck(env);
	}
	if (is_instance(env, o, C_CHARACTER)) {
		jmethodID m = method_id(env, o, "charValue", "()C");
		*w = (word) (*env)->CallCharMethod(env, o, m);
		return !(*env)->ExceptionCheck(env);
	}
	if (is_instance(env, o, C_STRING)) {
		jsize n = (*env)->GetStringUTFLength(env, (jstring) o);
		r->buf = calloc((size_t) n + 1, 1);
		if (r->buf == NULL) {
			throw_new(env, "java/lang/OutOfMemoryError", "dyncall");
			return 0;
		}
		(*env)->GetStringUTFRegion(env, (jstring) o, 0, (*env)->GetStringLength(env, (jstring) o), r->buf);
		*w = (word) r->buf;
		return 1;
	}
	if (is_instance(env, o, C_BYTES)) {
		if (!make_ref(env, r, (jbyteArray) o, 0, (*env)->GetArrayLength(env, (jbyteArray) o))) {
			return 0;
		}
		*w = (word) r->buf;
		return 1;
	}
	if (is_instance(env, o, C_ITEM)) {
		jmethodID m = method_id(env, o, "getMemory", "()[B");
		jbyteArray mem;
		jint len;
		if (m == NULL) {
			return 0;
		}
		mem = (jbyteArray) (*env)->CallObjectMethod(env, o, m);
		if ((*env)->ExceptionCheck(env) || !int_method(env, o, "getOffset", &i)
				|| !int_method(env, o, "getLength", &len)) {
			return 0;
		}
		if (mem == NULL) {
			throw_new(env, "java/lang/IllegalArgumentException", "data item without memory");
			return 0;
		}
		if (!make_ref(env, r, mem, i, len)) {
			return 0;
		}
		*w = (word) r->buf;
		return 1;
	}
	throw_new(env, "java/lang/IllegalArgumentException", "argument type not supported in a native call");
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_veltera_so_DynamicCall_peerCall(JNIEnv *env, jclass cls, jstring jname,
		jint callConv, jobjectArray argv)
{
	word a[MAX_ARGS];
	struct ref refs[MAX_ARGS];
	const char *name;
	void *fn;
	int n = 0;
	int i;
	int ok = 1;
	word result = 0;

	if (jname == NULL) {
		throw_new(env, "java/lang/RuntimeException", "no routine name");
		return 0;
	}
	if ((name = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL) {
		return 0;
	}
	fn = find_routine(name);
	if (fn == NULL) {
		char msg[512];
		snprintf(msg, sizeof msg, "routine not found: %s", name);
		(*env)->ReleaseStringUTFChars(env, jname, name);
		throw_new(env, "java/lang/RuntimeException", msg);
		return 0;
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);

	if (argv != NULL) {
		n = (*env)->GetArrayLength(env, argv);
	}
	if (n > MAX_ARGS) {
		throw_new(env, "java/lang/IllegalArgumentException", "too many arguments");
		return 0;
	}
	if ((*env)->EnsureLocalCapacity(env, 2 * n + 16) != 0) {
		return 0;
	}
	memset(a, 0, sizeof a);
	memset(refs, 0, sizeof refs);
	for (i = 0; i < n && ok; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, argv, i);
		ok = marshal(env, o, &a[i], &refs[i]);
		/* a byte[] argument stays referenced until it is copied back */
		if (o != NULL && refs[i].array != (jbyteArray) o) {
			(*env)->DeleteLocalRef(env, o);
		}
	}
	if (ok) {
		result = call_words(fn, n, a);
	}
	for (i = 0; i < n; i++) {
		if (refs[i].buf != NULL) {
			if (ok && refs[i].array != NULL) {
				(*env)->SetByteArrayRegion(env, refs[i].array, refs[i].offset, refs[i].len,
						(const jbyte *) refs[i].buf);
			}
			free(refs[i].buf);
		}
	}
	return (jlong) result;
}
