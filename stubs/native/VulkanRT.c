/*
 * Stand-in for the Vulkan renderer library of the screen-record SDK (VulkanRTSdk), which cannot be
 * had. It keeps what it is given; with no way to reach the game's Vulkan device, Init fails, and
 * the recorder then reports 1/1003 "CreateVulkanDisplayFail".
 */
#include <jni.h>

static jobject assets, codec_surface;
static jlong image;
static jint image_width, image_height;
static int paused;

static void keep(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetAssetManager(JNIEnv *env, jobject self, jobject a) {
    keep(env, &assets, a);
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetCodecSurface(JNIEnv *env, jobject self, jobject surface) {
    keep(env, &codec_surface, surface);
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_SetRTVkImage(JNIEnv *env, jobject self, jlong i, jint w, jint h) {
    image = i;
    image_width = w;
    image_height = h;
}

JNIEXPORT jboolean JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Init(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Render(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_Pause(JNIEnv *env, jobject self) {
    paused = 1;
}

JNIEXPORT void JNICALL Java_com_rallaria_pandora_srp_sdk_VulkanRTSdk_CleanUp(JNIEnv *env, jobject self) {
    keep(env, &codec_surface, NULL);
    image = 0;
    paused = 0;
}
