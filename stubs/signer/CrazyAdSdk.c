/* Stand-in for the missing native libCrazyAdSdk: SignVerifyHelper.sign packs the params into the form field "a". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* Known to both sides: stubs/server/AppServer.java holds the same key. */
static const char KEY[] = "crazyad-stub-key";

/*
 * a = HEX(p0) "." HEX(p1) "." ... "." CHECK
 * HEX(p): each UTF-16 unit of the param as 4 lower-case hex digits (null gives "").
 * CHECK: FNV-1a 32-bit of KEY followed by all text before it, as 8 hex digits.
 */
JNIEXPORT jstring JNICALL Java_com_sollavo_crazyad_utils_SignVerifyHelper_sign(JNIEnv *env,
		jclass cls, jobjectArray params)
{
	static const char hex[] = "0123456789abcdef";
	jsize n = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
	size_t size = 9 + n, pos = 0, k;
	unsigned int h = 2166136261u;
	const char *p;
	char *out;
	jstring s, r;
	jsize i, j;

	for (i = 0; i < n; i++) {
		s = (jstring) (*env)->GetObjectArrayElement(env, params, i);
		if (s != NULL)
			size += 4 * (size_t) (*env)->GetStringLength(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	out = malloc(size);
	if (out == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		s = (jstring) (*env)->GetObjectArrayElement(env, params, i);
		if (s != NULL) {
			jsize len = (*env)->GetStringLength(env, s);
			const jchar *c = (*env)->GetStringChars(env, s, NULL);
			for (j = 0; j < len; j++) {
				out[pos++] = hex[(c[j] >> 12) & 15];
				out[pos++] = hex[(c[j] >> 8) & 15];
				out[pos++] = hex[(c[j] >> 4) & 15];
				out[pos++] = hex[c[j] & 15];
			}
			(*env)->ReleaseStringChars(env, s, c);
		}
		out[pos++] = '.';
		(*env)->DeleteLocalRef(env, s);
	}
	for (p = KEY; *p; p++)
		h = (h ^ (unsigned char) *p) * 16777619u;
	for (k = 0; k < pos; k++)
		h = (h ^ (unsigned char) out[k]) * 16777619u;
	snprintf(out + pos, 9, "%08x", h);
	r = (*env)->NewStringUTF(env, out);
	free(out);
	return r;
}
