// native-lib: the meter arithmetic behind Common's native methods.
#include <jni.h>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <string>

// LO frequencies (MHz) of each lnb_frequency_array entry: low, high. A single LO repeats.
static const int LNB_LO[][2] = {
    {9750, 10600}, {9750, 10700}, {9750, 10750}, {5150, 5150}, {5750, 5750}, {5950, 5950},
    {5150, 5750}, {5750, 5150}, {9750, 9750}, {10000, 10000}, {10050, 10050}, {10450, 10450},
    {10600, 10600}, {10700, 10700}, {10750, 10750}, {11250, 11250}, {11300, 11300},
};
static const int LNB_COUNT = sizeof(LNB_LO) / sizeof(LNB_LO[0]);

static const int IF_MIN = 950, IF_MAX = 2150;      // tuner input range, MHz
static const int SYMBOL_MIN = 1000, SYMBOL_MAX = 45000;   // kS/s
static const int KU_HIGH_BAND = 11700;             // MHz; Auto 22K switches the high LO above it
static const double EARTH_RADIUS = 6378.14;        // km
static const double GEO_ORBIT_RADIUS = 42164.2;    // km

static const char *FEC_DVBS[] = {"1/2", "2/3", "3/4", "5/6", "7/8"};
static const char *FEC_DVBS2[] = {"1/4", "1/3", "2/5", "1/2", "3/5", "2/3", "3/4", "4/5", "5/6", "8/9", "9/10"};

static bool ifInRange(int lo, int freq) {
    int ifFreq = std::abs(freq - lo);
    return ifFreq >= IF_MIN && ifFreq <= IF_MAX;
}

extern "C" {

JNIEXPORT jboolean JNICALL
Java_com_melsaro_ssf_Common_boolCheckFreqJNI(JNIEnv *, jobject, jint lnb1, jint lnb2, jint freq, jint) {
    return ifInRange(lnb1, freq) || ifInRange(lnb2, freq);
}

JNIEXPORT jboolean JNICALL
Java_com_melsaro_ssf_Common_boolCheckSymbolJNI(JNIEnv *, jobject, jint symb) {
    return symb >= SYMBOL_MIN && symb <= SYMBOL_MAX;
}

JNIEXPORT jdouble JNICALL
Java_com_melsaro_ssf_Common_doubleAngleCalcELFlagJNI(JNIEnv *, jobject, jdouble num) {
    return num - EARTH_RADIUS / GEO_ORBIT_RADIUS;
}

JNIEXPORT jdouble JNICALL
Java_com_melsaro_ssf_Common_doubleDegToRadJNI(JNIEnv *, jobject, jdouble deg) {
    return deg * M_PI / 180.0;
}

JNIEXPORT jdouble JNICALL
Java_com_melsaro_ssf_Common_doubleRadToDegJNI(JNIEnv *, jobject, jdouble rad) {
    return rad * 180.0 / M_PI;
}

JNIEXPORT jint JNICALL
Java_com_melsaro_ssf_Common_intGet22Kfrom22KJNI(JNIEnv *, jobject, jint switch22K, jint freq) {
    if (switch22K == 2) return freq >= KU_HIGH_BAND ? 1 : 0;
    return switch22K;
}

JNIEXPORT jstring JNICALL
Java_com_melsaro_ssf_Common_intGetLnbFreJNI(JNIEnv *env, jobject, jint pos) {
    char buf[32] = "0,0";
    if (pos >= 0 && pos < LNB_COUNT) std::snprintf(buf, sizeof(buf), "%d,%d", LNB_LO[pos][0], LNB_LO[pos][1]);
    return env->NewStringUTF(buf);
}

JNIEXPORT jstring JNICALL
Java_com_melsaro_ssf_Common_stringGetFECfromNumJNI(JNIEnv *env, jobject, jint mod, jint fec, jint) {
    const char *text = "-/-";
    if (mod == 0 && fec >= 0 && fec < (jint) (sizeof(FEC_DVBS) / sizeof(*FEC_DVBS))) text = FEC_DVBS[fec];
    else if ((mod == 1 || mod == 2) && fec >= 0 && fec < (jint) (sizeof(FEC_DVBS2) / sizeof(*FEC_DVBS2))) text = FEC_DVBS2[fec];
    return env->NewStringUTF(text);
}

JNIEXPORT jstring JNICALL
Java_com_melsaro_ssf_Common_stringToWifiAddFlagJNI(JNIEnv *env, jobject, jstring flag, jstring payload) {
    const char *f = env->GetStringUTFChars(flag, nullptr);
    const char *p = env->GetStringUTFChars(payload, nullptr);
    std::string frame = std::string("SSF~") + f + "," + p;
    env->ReleaseStringUTFChars(flag, f);
    env->ReleaseStringUTFChars(payload, p);
    return env->NewStringUTF(frame.c_str());
}

}
