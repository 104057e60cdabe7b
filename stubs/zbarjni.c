/*
 * Stand-in for libzbarjni: the JNI side of the net.sourceforge.zbar classes in src/main/java,
 * written here from their native declarations. Each function hands on to libzbar's C API
 * (Debian's libzbar-dev). The build compiles it into target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

#define PEER(p) ((void *)(intptr_t)(p))
#define HANDLE(p) ((jlong)(intptr_t)(p))

static jfieldID symbolSetPeer;

/* net.sourceforge.zbar.SymbolSet: a reference to the scanner's results, taken in getResults. */

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_SymbolSet_init(JNIEnv *env, jclass cls)
{
    symbolSetPeer = (*env)->GetFieldID(env, cls, "peer", "J");
}

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_SymbolSet_destroy(JNIEnv *env, jobject obj, jlong peer)
{
    zbar_symbol_set_ref(PEER(peer), -1);
}

JNIEXPORT jint JNICALL Java_net_sourceforge_zbar_SymbolSet_size(JNIEnv *env, jobject obj)
{
    const zbar_symbol_set_t *set = PEER((*env)->GetLongField(env, obj, symbolSetPeer));
    return set ? zbar_symbol_set_get_size(set) : 0;
}

static jlong refSymbol(const zbar_symbol_t *symbol)
{
    if (symbol) zbar_symbol_ref(symbol, 1);
    return HANDLE(symbol);
}

JNIEXPORT jlong JNICALL Java_net_sourceforge_zbar_SymbolSet_firstSymbol(JNIEnv *env, jobject obj, jlong peer)
{
    return peer ? refSymbol(zbar_symbol_set_first_symbol(PEER(peer))) : 0;
}

/* net.sourceforge.zbar.Symbol: each Java symbol holds one reference to its libzbar symbol. */

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_Symbol_destroy(JNIEnv *env, jobject obj, jlong peer)
{
    if (peer) zbar_symbol_ref(PEER(peer), -1);
}

JNIEXPORT jint JNICALL Java_net_sourceforge_zbar_Symbol_getType(JNIEnv *env, jobject obj, jlong peer)
{
    return zbar_symbol_get_type(PEER(peer));
}

JNIEXPORT jstring JNICALL Java_net_sourceforge_zbar_Symbol_getData(JNIEnv *env, jobject obj, jlong peer)
{
    return (*env)->NewStringUTF(env, zbar_symbol_get_data(PEER(peer)));
}

JNIEXPORT jlong JNICALL Java_net_sourceforge_zbar_Symbol_next(JNIEnv *env, jobject obj, jlong peer)
{
    return refSymbol(zbar_symbol_next(PEER(peer)));
}

/* net.sourceforge.zbar.Image */

JNIEXPORT jlong JNICALL Java_net_sourceforge_zbar_Image_create(JNIEnv *env, jclass cls, jint width, jint height, jstring format)
{
    zbar_image_t *image = zbar_image_create();
    const char *fourcc = (*env)->GetStringUTFChars(env, format, NULL);
    zbar_image_set_format(image, zbar_fourcc_parse(fourcc));
    (*env)->ReleaseStringUTFChars(env, format, fourcc);
    zbar_image_set_size(image, width, height);
    return HANDLE(image);
}

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_Image_destroy(JNIEnv *env, jobject obj, jlong peer)
{
    if (peer) zbar_image_destroy(PEER(peer));
}

/* The image keeps its own copy of the bytes, freed by libzbar when replaced or destroyed. */
JNIEXPORT void JNICALL Java_net_sourceforge_zbar_Image_setData(JNIEnv *env, jobject obj, jlong peer, jbyteArray data)
{
    jsize length = (*env)->GetArrayLength(env, data);
    void *copy = malloc(length);
    (*env)->GetByteArrayRegion(env, data, 0, length, copy);
    zbar_image_set_data(PEER(peer), copy, length, zbar_image_free_data);
}

/* net.sourceforge.zbar.ImageScanner */

JNIEXPORT jlong JNICALL Java_net_sourceforge_zbar_ImageScanner_create(JNIEnv *env, jclass cls)
{
    return HANDLE(zbar_image_scanner_create());
}

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_ImageScanner_destroy(JNIEnv *env, jobject obj, jlong peer)
{
    if (peer) zbar_image_scanner_destroy(PEER(peer));
}

JNIEXPORT void JNICALL Java_net_sourceforge_zbar_ImageScanner_setConfig(JNIEnv *env, jobject obj, jlong peer, jint symbology, jint config, jint value)
{
    zbar_image_scanner_set_config(PEER(peer), symbology, config, value);
}

JNIEXPORT jint JNICALL Java_net_sourceforge_zbar_ImageScanner_scanImage(JNIEnv *env, jobject obj, jlong peer, jlong image)
{
    return zbar_scan_image(PEER(peer), PEER(image));
}

JNIEXPORT jlong JNICALL Java_net_sourceforge_zbar_ImageScanner_getResults(JNIEnv *env, jobject obj, jlong peer)
{
    const zbar_symbol_set_t *set = zbar_image_scanner_get_results(PEER(peer));
    if (set) zbar_symbol_set_ref(set, 1);
    return HANDLE(set);
}
