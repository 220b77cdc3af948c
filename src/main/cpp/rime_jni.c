/*
 * rime_jni: the C side of cn.zenbemex.yueliao.rime.RimeNative, over librime's RimeApi.
 * RimeNative is a Kotlin object, so every native is an instance method on it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <rime_api.h>

#define FN(name) Java_cn_zenbemex_yueliao_rime_RimeNative_##name

static RimeApi *api;
static int set_up, running, deploy_failed;
static char shared_dir[4096], user_dir[4096];

/* Open sessions, so that a redeploy can point them at the rebuilt data. */
#define MAX_SESSIONS 64
static RimeSessionId sessions[MAX_SESSIONS];

static void on_notification(void *context, RimeSessionId session, const char *type, const char *value) {
    (void)context; (void)session;
    if (strcmp(type, "deploy") == 0 && strcmp(value, "failure") == 0) deploy_failed = 1;
}

/*
 * Sessions still open when the process ends crash librime's destructors: finalize first. Exit
 * handlers run last-registered first, so this one is registered again after librime has built
 * more of its statics (each start and each new session); only the first run finalizes.
 */
static void finalize_at_exit(void) {
    if (running) api->finalize();
    running = 0;
}

static void fill_traits(RimeTraits *traits) {
    traits->shared_data_dir = shared_dir;
    traits->user_data_dir = user_dir;
    traits->log_dir = user_dir;
    traits->distribution_name = "YueLiao";
    traits->distribution_code_name = "yueliao";
    traits->distribution_version = "1";
    traits->app_name = "rime.yueliao";
    traits->min_log_level = 2;
}

/* UTF-8 to a Java string through UTF-16, so that 4-byte characters survive. */
static jstring to_jstring(JNIEnv *env, const char *s) {
    if (s == NULL) return NULL;
    size_t n = strlen(s), len = 0, i = 0;
    jchar *out = malloc((n + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *)s;
    while (i < n) {
        unsigned int c = p[i], extra = 0;
        if (c >= 0xF0) { c &= 0x07; extra = 3; }
        else if (c >= 0xE0) { c &= 0x0F; extra = 2; }
        else if (c >= 0xC0) { c &= 0x1F; extra = 1; }
        i++;
        for (unsigned int k = 0; k < extra && i < n; k++, i++) c = (c << 6) | (p[i] & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            out[len++] = (jchar)(0xD800 + (c >> 10));
            out[len++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            out[len++] = (jchar)c;
        }
    }
    jstring result = (*env)->NewString(env, out, (jsize)len);
    free(out);
    return result;
}

static jobjectArray to_array(JNIEnv *env, const char **items, int count) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = (*env)->NewObjectArray(env, count, string_class, NULL);
    for (int i = 0; i < count; i++) {
        jstring s = to_jstring(env, items[i] ? items[i] : "");
        (*env)->SetObjectArrayElement(env, array, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return array;
}

static void copy_path(JNIEnv *env, jstring path, char *target) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(target, s, 4095);
    target[4095] = 0;
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT jboolean JNICALL FN(start)(JNIEnv *env, jobject self, jstring shared, jstring user, jboolean deploy) {
    char new_shared[4096], new_user[4096];
    copy_path(env, shared, new_shared);
    copy_path(env, user, new_user);
    if (api == NULL) api = rime_get_api();
    /* Other folders: start over there. The same folders: keep running, so open sessions stay. */
    if (running && (strcmp(new_shared, shared_dir) != 0 || strcmp(new_user, user_dir) != 0)) {
        api->finalize();
        running = 0;
        memset(sessions, 0, sizeof sessions);
    }
    strcpy(shared_dir, new_shared);
    strcpy(user_dir, new_user);
    RIME_STRUCT(RimeTraits, traits);
    fill_traits(&traits);
    if (!set_up) {
        api->setup(&traits);
        api->set_notification_handler(on_notification, NULL);
        set_up = 1;
    }
    if (!running) {
        api->initialize(&traits);
        running = 1;
    }
    if (deploy) {
        deploy_failed = 0;
        if (api->start_maintenance(True)) api->join_maintenance_thread();
        /* A session keeps the data it loaded: selecting its schema again loads the new build. */
        for (int i = 0; i < MAX_SESSIONS; i++) {
            char schema[256];
            if (sessions[i] && api->get_current_schema(sessions[i], schema, sizeof schema)) {
                api->select_schema(sessions[i], schema);
            }
        }
    }
    atexit(finalize_at_exit);
    return deploy_failed && deploy ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(createSession)(JNIEnv *env, jobject self) {
    RimeSessionId session = api->create_session();
    for (int i = 0; session && i < MAX_SESSIONS; i++) {
        if (!sessions[i]) {
            sessions[i] = session;
            break;
        }
    }
    atexit(finalize_at_exit);
    return (jlong)session;
}

JNIEXPORT void JNICALL FN(destroySession)(JNIEnv *env, jobject self, jlong session) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i] == (RimeSessionId)session) sessions[i] = 0;
    }
    api->destroy_session((RimeSessionId)session);
}

JNIEXPORT jboolean JNICALL FN(selectSchema)(JNIEnv *env, jobject self, jlong session, jstring schema) {
    const char *s = (*env)->GetStringUTFChars(env, schema, NULL);
    Bool ok = api->select_schema((RimeSessionId)session, s);
    (*env)->ReleaseStringUTFChars(env, schema, s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(processKey)(JNIEnv *env, jobject self, jlong session, jint keycode, jint mask) {
    return api->process_key((RimeSessionId)session, keycode, mask) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FN(getContext)(JNIEnv *env, jobject self, jlong session) {
    RIME_STRUCT(RimeContext, ctx);
    if (!api->get_context((RimeSessionId)session, &ctx)) return NULL;
    jobjectArray result = NULL;
    if (ctx.composition.preedit != NULL && ctx.composition.preedit[0] != 0) {
        int n = ctx.menu.num_candidates;
        const char **items = malloc((1 + 2 * n) * sizeof(char *));
        items[0] = ctx.composition.preedit;
        for (int i = 0; i < n; i++) {
            items[1 + 2 * i] = ctx.menu.candidates[i].text;
            items[2 + 2 * i] = ctx.menu.candidates[i].comment;
        }
        result = to_array(env, items, 1 + 2 * n);
        free(items);
    }
    api->free_context(&ctx);
    return result;
}

JNIEXPORT jstring JNICALL FN(getCommit)(JNIEnv *env, jobject self, jlong session) {
    RIME_STRUCT(RimeCommit, commit);
    if (!api->get_commit((RimeSessionId)session, &commit)) return NULL;
    jstring text = to_jstring(env, commit.text);
    api->free_commit(&commit);
    return text;
}

JNIEXPORT jstring JNICALL FN(getInput)(JNIEnv *env, jobject self, jlong session) {
    return to_jstring(env, api->get_input((RimeSessionId)session));
}

/* librime 1.8.5 has no set_input: clear, then type the input key by key. */
JNIEXPORT jboolean JNICALL FN(setInput)(JNIEnv *env, jobject self, jlong session, jstring input) {
    RimeSessionId id = (RimeSessionId)session;
    const char *s = (*env)->GetStringUTFChars(env, input, NULL);
    api->clear_composition(id);
    Bool ok = True;
    for (const char *c = s; *c && ok; c++) ok = api->process_key(id, (unsigned char)*c, 0);
    (*env)->ReleaseStringUTFChars(env, input, s);
    if (!ok) {
        RIME_STRUCT(RimeCommit, commit);
        api->clear_composition(id);
        if (api->get_commit(id, &commit)) api->free_commit(&commit);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(selectCandidate)(JNIEnv *env, jobject self, jlong session, jint index) {
    return api->select_candidate((RimeSessionId)session, (size_t)index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(selectCandidateOnPage)(JNIEnv *env, jobject self, jlong session, jint index) {
    return api->select_candidate_on_current_page((RimeSessionId)session, (size_t)index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL FN(candidateList)(JNIEnv *env, jobject self, jlong session, jint limit) {
    RimeCandidateListIterator it = {0};
    int count = 0;
    char **items = malloc((2 * (limit > 0 ? limit : 1)) * sizeof(char *));
    if (api->candidate_list_begin((RimeSessionId)session, &it)) {
        while (count < limit && api->candidate_list_next(&it)) {
            items[2 * count] = strdup(it.candidate.text ? it.candidate.text : "");
            items[2 * count + 1] = strdup(it.candidate.comment ? it.candidate.comment : "");
            count++;
        }
        api->candidate_list_end(&it);
    }
    jobjectArray result = to_array(env, (const char **)items, 2 * count);
    for (int i = 0; i < 2 * count; i++) free(items[i]);
    free(items);
    return result;
}

JNIEXPORT void JNICALL FN(clearComposition)(JNIEnv *env, jobject self, jlong session) {
    api->clear_composition((RimeSessionId)session);
}
