/* Stand-in for the ppba-native library (homomorphic encryption of face vectors; not served here).
 *
 * NOT real homomorphic encryption and not a public-key scheme: a plain, honest stand-in that keeps
 * the contract the SDK and the connector rely on.
 *   - generateKeyPairJNI: a fresh pair per call, as {public, secret} (SealKeyPair's order), each base64:
 *     secret = 32 random bytes from /dev/urandom, public = SHA-256(secret).
 *   - encryptDoubleArrayJNI(public, v): base64(nonce[16] | tag[16] | masked[8n]) where
 *     plain = the n doubles as IEEE-754 big-endian 8-byte values,
 *     masked = plain XOR (SHA-256(public | nonce | BE32(0)) | SHA-256(public | nonce | BE32(1)) | ...),
 *     tag = first 16 bytes of SHA-256(public | nonce | plain), nonce = 16 random bytes.
 * The connector stand-in decrypts with the secret key the client sends (decryption_key): it
 * recomputes public = SHA-256(secret), unmasks and accepts only when the tag matches, so a key that
 * is not the vector's pair is refused. Unlike real HE, anyone holding the public key could unmask.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- SHA-256 (FIPS 180-4) ---- */

typedef struct { uint32_t h[8]; uint8_t buf[64]; size_t len; uint64_t total; } sha256_ctx;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p) {
    uint32_t w[64], s[8];
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    memcpy(s, c->h, sizeof s);
    for (i = 0; i < 64; i++) {
        uint32_t t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
        uint32_t t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof(uint32_t));
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) c->h[i] += s[i];
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t h0[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(c->h, h0, sizeof h0);
    c->len = 0;
    c->total = 0;
}

static void sha256_update(sha256_ctx *c, const uint8_t *p, size_t n) {
    c->total += n;
    while (n > 0) {
        size_t k = 64 - c->len < n ? 64 - c->len : n;
        memcpy(c->buf + c->len, p, k);
        c->len += k;
        p += k;
        n -= k;
        if (c->len == 64) {
            sha256_block(c, c->buf);
            c->len = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32]) {
    uint64_t bits = c->total * 8;
    uint8_t pad = 0x80, zero = 0, lenbe[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->len != 56) sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) lenbe[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha256_update(c, lenbe, 8);
    for (i = 0; i < 32; i++) out[i] = (uint8_t) (c->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- base64 (standard alphabet, padded) ---- */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const uint8_t *p, size_t n) {
    char *out = malloc(4 * ((n + 2) / 3) + 1), *o = out;
    size_t i;
    if (out == NULL) return NULL;
    for (i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t) p[i] << 16 | (i + 1 < n ? (uint32_t) p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
        *o++ = B64[v >> 18 & 63];
        *o++ = B64[v >> 12 & 63];
        *o++ = i + 1 < n ? B64[v >> 6 & 63] : '=';
        *o++ = i + 2 < n ? B64[v & 63] : '=';
    }
    *o = 0;
    return out;
}

/* Decodes into out (at most max bytes); returns the length, or -1 on bad input. */
static long b64_decode(const char *s, uint8_t *out, size_t max) {
    size_t n = 0;
    uint32_t v = 0;
    int bits = 0;
    for (; *s && *s != '='; s++) {
        const char *q = strchr(B64, *s);
        if (q == NULL) return -1;
        v = v << 6 | (uint32_t) (q - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            if (n == max) return -1;
            out[n++] = (uint8_t) (v >> bits);
        }
    }
    return (long) n;
}

static int random_bytes(uint8_t *p, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    size_t got;
    if (f == NULL) return 0;
    got = fread(p, 1, n, f);
    fclose(f);
    return got == n;
}

static void throw_java(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* ---- JNI ---- */

JNIEXPORT jobjectArray JNICALL
Java_ro_renriza_ppbacore_PpbaNative_generateKeyPairJNI(JNIEnv *env, jobject self) {
    uint8_t secret[32], pub[32];
    sha256_ctx c;
    char *pub64, *sec64;
    jobjectArray result = NULL;
    (void) self;

    if (!random_bytes(secret, sizeof secret)) {
        throw_java(env, "java/lang/IllegalStateException", "Cannot read /dev/urandom");
        return NULL;
    }
    sha256_init(&c);
    sha256_update(&c, secret, sizeof secret);
    sha256_final(&c, pub);

    pub64 = b64_encode(pub, sizeof pub);
    sec64 = b64_encode(secret, sizeof secret);
    if (pub64 != NULL && sec64 != NULL) {
        result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        if (result != NULL) {
            (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, pub64));
            (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, sec64));
        }
    } else {
        throw_java(env, "java/lang/OutOfMemoryError", "ppba-native");
    }
    free(pub64);
    free(sec64);
    memset(secret, 0, sizeof secret);
    return result;
}

JNIEXPORT jstring JNICALL
Java_ro_renriza_ppbacore_PpbaNative_encryptDoubleArrayJNI(JNIEnv *env, jobject self, jstring publicKeyBase64, jdoubleArray array) {
    uint8_t pub[32], *buf, *plain, *masked, block[32], ctr[4];
    const char *pk;
    jdouble *values;
    long pubLen;
    jsize n, i;
    size_t j, plainLen;
    sha256_ctx c;
    char *out;
    jstring result;
    (void) self;

    if (publicKeyBase64 == NULL || array == NULL) {
        throw_java(env, "java/lang/NullPointerException", "publicKeyBase64 and array are required");
        return NULL;
    }
    pk = (*env)->GetStringUTFChars(env, publicKeyBase64, NULL);
    if (pk == NULL) return NULL;
    pubLen = b64_decode(pk, pub, sizeof pub);
    (*env)->ReleaseStringUTFChars(env, publicKeyBase64, pk);
    if (pubLen != (long) sizeof pub) {
        throw_java(env, "java/lang/IllegalArgumentException", "Invalid public key");
        return NULL;
    }

    n = (*env)->GetArrayLength(env, array);
    plainLen = (size_t) n * 8;
    buf = malloc(32 + 2 * plainLen);
    if (buf == NULL) {
        throw_java(env, "java/lang/OutOfMemoryError", "ppba-native");
        return NULL;
    }
    masked = buf + 32;
    plain = masked + plainLen;

    values = (*env)->GetDoubleArrayElements(env, array, NULL);
    if (values == NULL) {
        free(buf);
        return NULL;
    }
    for (i = 0; i < n; i++) {
        uint64_t u;
        memcpy(&u, &values[i], 8);
        for (j = 0; j < 8; j++) plain[8 * (size_t) i + j] = (uint8_t) (u >> (56 - 8 * j));
    }
    (*env)->ReleaseDoubleArrayElements(env, array, values, JNI_ABORT);

    if (!random_bytes(buf, 16)) {
        free(buf);
        throw_java(env, "java/lang/IllegalStateException", "Cannot read /dev/urandom");
        return NULL;
    }

    for (j = 0; j < plainLen; j++) {
        if (j % 32 == 0) {
            uint32_t k = (uint32_t) (j / 32);
            ctr[0] = (uint8_t) (k >> 24); ctr[1] = (uint8_t) (k >> 16); ctr[2] = (uint8_t) (k >> 8); ctr[3] = (uint8_t) k;
            sha256_init(&c);
            sha256_update(&c, pub, sizeof pub);
            sha256_update(&c, buf, 16);
            sha256_update(&c, ctr, 4);
            sha256_final(&c, block);
        }
        masked[j] = plain[j] ^ block[j % 32];
    }

    sha256_init(&c);
    sha256_update(&c, pub, sizeof pub);
    sha256_update(&c, buf, 16);
    sha256_update(&c, plain, plainLen);
    sha256_final(&c, block);
    memcpy(buf + 16, block, 16);

    out = b64_encode(buf, 32 + plainLen);
    free(buf);
    if (out == NULL) {
        throw_java(env, "java/lang/OutOfMemoryError", "ppba-native");
        return NULL;
    }
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
