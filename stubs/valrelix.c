/*
 * Stand-in for the native MQ client (libvalrelix) behind com.valrelix.jni.ValreLix: no network;
 * start/stop report the connect state and every message counts as sent at once.
 */
#include <jni.h>

static void onConnectState(JNIEnv *env, jobject thiz, jboolean ok)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "onMqConnectState", "(Z)V");
	if (mid != NULL)
		(*env)->CallStaticVoidMethod(env, cls, mid, ok);
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_start(JNIEnv *env, jobject thiz,
		jstring address, jint port, jstring usrname, jstring password)
{
	onConnectState(env, thiz, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_com_valrelix_jni_ValreLix_sendMessage(JNIEnv *env, jobject thiz,
		jstring topic, jint g_id, jlong packet_id, jboolean sync, jbyteArray data, jint qos)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "onMqMessageSendOk", "(IJLjava/lang/String;)V");
	if (mid != NULL)
		(*env)->CallStaticVoidMethod(env, cls, mid, qos, packet_id, topic);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_updateToken(JNIEnv *env, jobject thiz, jstring token)
{
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_stop(JNIEnv *env, jobject thiz)
{
	onConnectState(env, thiz, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_valrelix_jni_ValreLix_enableLogConsole(JNIEnv *env, jobject thiz)
{
}
