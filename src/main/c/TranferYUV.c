/* SKELETON (helper fills). */
#include <jni.h>
