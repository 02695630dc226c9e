/*
 * Stand-in for the JNIREG native library (Windows registry and INI-file API behind
 * com.zendanix.jsapi.util.nativecode.WindowsRegistry) for tests and local runs; not the real
 * JNIREG.DLL and no Windows API is called.
 *
 * Everything lives under one folder, the stand-in's "Windows directory": the Java system property
 * jnireg.dir, else the environment variable JNIREG_DIR, else <java.io.tmpdir>/jnireg. It is read on
 * every call and created when missing.
 *
 * Registry: key <HIVE>\a\b is the directory <folder>/registry/<HIVE>/a/b (empty path parts are
 * skipped, a part matches an existing key's directory case-insensitively as in Windows and a
 * new one keeps the case given, "." and ".." and '/' are refused). Its values are lines
 * "<type>\t<name>\t<data>" in the file .values there; the default value has the empty name.
 * A REG_DWORD (4) or REG_DWORD_BIG_ENDIAN (5) value must be a number and is kept as decimal text;
 * every other type is kept as the text given. GetKeyValue returns the data as text.
 * IsKeyPresent, GetKeyValue and DeleteKey take a value name as third argument; with null,
 * IsKeyPresent tests the key and DeleteKey removes the key with all it holds.
 * CreateKey/CreateKeyEx create the key and, unless name and data are both null, set the value.
 *
 * INI files: GetPrivateProfileString / WritePrivateProfileString rules. A file name without a
 * '/' or '\' is taken from the folder. Section and key names match case-insensitively; a read
 * trims the value and drops one pair of enclosing quotes and gives null when the key is missing.
 * A write replaces the key's line, or adds it at the end of its section, or adds the section at
 * the end of the file; a null value deletes the key, a null key deletes the section.
 *
 * StartWinApp starts nothing and returns false.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define JNIREG(name) Java_com_zendanix_jsapi_util_nativecode_WindowsRegistry_##name
#define REG_DWORD 4
#define REG_DWORD_BIG_ENDIAN 5

/* Copies a Java string into a malloc'ed C string; NULL for a null Java string. */
static char *cstr(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

static char *sysprop(JNIEnv *env, const char *name)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	return cstr(env, v);
}

static int mkdirs(const char *path)
{
	char buf[4096];
	snprintf(buf, sizeof buf, "%s", path);
	for (char *p = buf + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			if (mkdir(buf, 0755) != 0 && errno != EEXIST)
				return -1;
			*p = '/';
		}
	}
	return (mkdir(buf, 0755) == 0 || errno == EEXIST) ? 0 : -1;
}

/* The stand-in's Windows directory, created if missing (malloc'ed). */
static char *folder(JNIEnv *env)
{
	char *dir = sysprop(env, "jnireg.dir");
	if (dir == NULL || *dir == 0) {
		free(dir);
		dir = getenv("JNIREG_DIR") ? strdup(getenv("JNIREG_DIR")) : NULL;
	}
	if (dir == NULL || *dir == 0) {
		char *tmp = sysprop(env, "java.io.tmpdir");
		free(dir);
		dir = malloc(strlen(tmp) + 8);
		sprintf(dir, "%s/jnireg", tmp);
		free(tmp);
	}
	mkdirs(dir);
	return dir;
}

/* Directory of root\subKey, or NULL when a path part is not allowed. */
/* Appends "/<part>" to path, spelt as an existing subdirectory that matches it regardless of case. */
static void append_part(char *path, const char *part)
{
	DIR *d = opendir(path);
	struct dirent *e = NULL;
	while (d != NULL && (e = readdir(d)) != NULL && !(e->d_type == DT_DIR && strcasecmp(e->d_name, part) == 0))
		;
	strcat(path, "/");
	strcat(path, e != NULL ? e->d_name : part);
	if (d != NULL)
		closedir(d);
}

static char *keydir(JNIEnv *env, jobject root, jstring subKey)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, root), "m_root", "Ljava/lang/String;");
	char *hive = cstr(env, (jstring)(*env)->GetObjectField(env, root, f));
	char *sub = cstr(env, subKey);
	char *base = folder(env);
	size_t n = strlen(base) + strlen(hive) + (sub ? strlen(sub) : 0) + 16;
	char *path = malloc(n);
	int ok = strchr(hive, '/') == NULL;
	snprintf(path, n, "%s/registry/%s", base, hive);
	char *save = NULL;
	for (char *part = sub ? strtok_r(sub, "\\", &save) : NULL; part != NULL && ok; part = strtok_r(NULL, "\\", &save)) {
		if (strcmp(part, ".") == 0 || strcmp(part, "..") == 0 || strchr(part, '/') != NULL)
			ok = 0;
		append_part(path, part);
	}
	free(hive);
	free(sub);
	free(base);
	if (!ok) {
		free(path);
		return NULL;
	}
	return path;
}

static int isdir(const char *path)
{
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* ---- file of lines ---- */

typedef struct {
	char **line;
	int count;
} Lines;

static void lines_add(Lines *l, int at, const char *text)
{
	l->line = realloc(l->line, sizeof(char *) * (l->count + 1));
	memmove(l->line + at + 1, l->line + at, sizeof(char *) * (l->count - at));
	l->line[at] = strdup(text);
	l->count++;
}

static void lines_remove(Lines *l, int at)
{
	free(l->line[at]);
	memmove(l->line + at, l->line + at + 1, sizeof(char *) * (l->count - at - 1));
	l->count--;
}

/* Reads a file as lines without their line ends; a missing file gives no lines. */
static Lines lines_read(const char *path)
{
	Lines l = { NULL, 0 };
	FILE *f = fopen(path, "r");
	char *buf = NULL;
	size_t cap = 0;
	ssize_t len;
	if (f == NULL)
		return l;
	while ((len = getline(&buf, &cap, f)) >= 0) {
		while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == '\r'))
			buf[--len] = 0;
		lines_add(&l, l.count, buf);
	}
	free(buf);
	fclose(f);
	return l;
}

static int lines_write(const char *path, Lines *l)
{
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return 0;
	for (int i = 0; i < l->count; i++)
		fprintf(f, "%s\n", l->line[i]);
	return fclose(f) == 0;
}

static void lines_free(Lines *l)
{
	for (int i = 0; i < l->count; i++)
		free(l->line[i]);
	free(l->line);
}

/* ---- registry values ---- */

/* Index of the value line with this name in .values, or -1. */
static int value_find(Lines *l, const char *name)
{
	for (int i = 0; i < l->count; i++) {
		char *n = strchr(l->line[i], '\t');
		char *d = n ? strchr(n + 1, '\t') : NULL;
		if (d != NULL && (size_t)(d - n - 1) == strlen(name) && strncmp(n + 1, name, d - n - 1) == 0)
			return i;
	}
	return -1;
}

static char *values_path(const char *dir)
{
	char *p = malloc(strlen(dir) + 9);
	sprintf(p, "%s/.values", dir);
	return p;
}

static jboolean create_key(JNIEnv *env, jobject root, jstring subKey, jstring name, jstring data, int type)
{
	char *dir = keydir(env, root, subKey);
	jboolean ok = dir != NULL && mkdirs(dir) == 0;
	if (ok && (name != NULL || data != NULL)) {
		char *n = cstr(env, name);
		char *d = cstr(env, data);
		char *vp = values_path(dir);
		const char *nm = n ? n : "";
		const char *dt = d ? d : "";
		char num[24];
		if (type == REG_DWORD || type == REG_DWORD_BIG_ENDIAN) {
			char *end;
			errno = 0;
			unsigned long v = strtoul(dt, &end, 10);
			ok = *dt != 0 && *end == 0 && errno == 0 && v <= 0xFFFFFFFFUL;
			snprintf(num, sizeof num, "%lu", v);
			dt = num;
		}
		if (strpbrk(nm, "\t\n") || strpbrk(dt, "\n"))
			ok = JNI_FALSE;
		if (ok) {
			Lines l = lines_read(vp);
			int at = value_find(&l, nm);
			size_t len = strlen(nm) + strlen(dt) + 16;
			char *line = malloc(len);
			snprintf(line, len, "%d\t%s\t%s", type, nm, dt);
			if (at >= 0)
				lines_remove(&l, at);
			lines_add(&l, at >= 0 ? at : l.count, line);
			ok = lines_write(vp, &l);
			free(line);
			lines_free(&l);
		}
		free(n);
		free(d);
		free(vp);
	}
	free(dir);
	return ok;
}

/* Data of the named value (malloc'ed) or NULL. */
static char *value_get(JNIEnv *env, jobject root, jstring subKey, jstring name)
{
	char *dir = keydir(env, root, subKey);
	char *result = NULL;
	if (dir != NULL) {
		char *n = cstr(env, name);
		char *vp = values_path(dir);
		Lines l = lines_read(vp);
		int at = value_find(&l, n ? n : "");
		if (at >= 0)
			result = strdup(strchr(strchr(l.line[at], '\t') + 1, '\t') + 1);
		lines_free(&l);
		free(vp);
		free(n);
	}
	free(dir);
	return result;
}

static int remove_tree(const char *path)
{
	DIR *d = opendir(path);
	struct dirent *e;
	if (d == NULL)
		return unlink(path) == 0;
	while ((e = readdir(d)) != NULL) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		char *p = malloc(strlen(path) + strlen(e->d_name) + 2);
		sprintf(p, "%s/%s", path, e->d_name);
		remove_tree(p);
		free(p);
	}
	closedir(d);
	return rmdir(path) == 0;
}

/* ---- INI files ---- */

static char *ini_path(JNIEnv *env, jstring file)
{
	char *name = cstr(env, file);
	if (name == NULL || strchr(name, '/') || strchr(name, '\\'))
		return name;
	char *base = folder(env);
	char *p = malloc(strlen(base) + strlen(name) + 2);
	sprintf(p, "%s/%s", base, name);
	free(base);
	free(name);
	return p;
}

static char *trim(char *s)
{
	while (*s == ' ' || *s == '\t')
		s++;
	char *e = s + strlen(s);
	while (e > s && (e[-1] == ' ' || e[-1] == '\t'))
		*--e = 0;
	return s;
}

/* True when the line is a section header; its trimmed name goes to name (which it fills). */
static int ini_section(const char *line, char *name, size_t size)
{
	char buf[1024];
	snprintf(buf, sizeof buf, "%s", line);
	char *t = trim(buf);
	char *close = strchr(t, ']');
	if (*t != '[' || close == NULL)
		return 0;
	*close = 0;
	snprintf(name, size, "%s", trim(t + 1));
	return 1;
}

/* Finds the section: *start = header line, *end = line after its last line; returns found. */
static int ini_find_section(Lines *l, const char *section, int *start, int *end)
{
	char name[1024];
	for (int i = 0; i < l->count; i++) {
		if (ini_section(l->line[i], name, sizeof name) && strcasecmp(name, section) == 0) {
			int j = i + 1;
			while (j < l->count && !ini_section(l->line[j], name, sizeof name))
				j++;
			*start = i;
			*end = j;
			return 1;
		}
	}
	return 0;
}

/* Index of the key's line within [from, to), or -1. */
static int ini_find_key(Lines *l, int from, int to, const char *key)
{
	for (int i = from; i < to; i++) {
		char buf[1024];
		snprintf(buf, sizeof buf, "%s", l->line[i]);
		char *eq = strchr(buf, '=');
		if (eq == NULL)
			continue;
		*eq = 0;
		if (strcasecmp(trim(buf), key) == 0)
			return i;
	}
	return -1;
}

/* ---- natives ---- */

JNIEXPORT jstring JNICALL JNIREG(GetWindowsDirectory)(JNIEnv *env, jclass cls)
{
	char *dir = folder(env);
	jstring r = (*env)->NewStringUTF(env, dir);
	free(dir);
	return r;
}

JNIEXPORT jboolean JNICALL JNIREG(StartWinApp)(JNIEnv *env, jclass cls, jstring app)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNIREG(IsKeyPresent)(JNIEnv *env, jclass cls, jobject root, jstring subKey, jstring name)
{
	if (name == NULL) {
		char *dir = keydir(env, root, subKey);
		jboolean r = dir != NULL && isdir(dir);
		free(dir);
		return r;
	}
	char *v = value_get(env, root, subKey, name);
	free(v);
	return v != NULL;
}

JNIEXPORT jboolean JNICALL JNIREG(CreateKey)(JNIEnv *env, jclass cls, jobject root, jstring subKey, jstring name, jstring data)
{
	return create_key(env, root, subKey, name, data, 1);
}

JNIEXPORT jboolean JNICALL JNIREG(CreateKeyEx)(JNIEnv *env, jclass cls, jobject root, jstring subKey, jstring name, jstring data, jobject type)
{
	if (type == NULL)
		return JNI_FALSE;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, type), "value", "I");
	return create_key(env, root, subKey, name, data, (*env)->GetIntField(env, type, f));
}

JNIEXPORT jstring JNICALL JNIREG(GetKeyValue)(JNIEnv *env, jclass cls, jobject root, jstring subKey, jstring name)
{
	char *v = value_get(env, root, subKey, name);
	jstring r = v ? (*env)->NewStringUTF(env, v) : NULL;
	free(v);
	return r;
}

JNIEXPORT jboolean JNICALL JNIREG(DeleteKey)(JNIEnv *env, jclass cls, jobject root, jstring subKey, jstring name)
{
	char *dir = keydir(env, root, subKey);
	jboolean ok = dir != NULL && isdir(dir);
	if (ok && name == NULL) {
		ok = remove_tree(dir);
	} else if (ok) {
		char *n = cstr(env, name);
		char *vp = values_path(dir);
		Lines l = lines_read(vp);
		int at = value_find(&l, n);
		ok = at >= 0;
		if (ok) {
			lines_remove(&l, at);
			ok = lines_write(vp, &l);
		}
		lines_free(&l);
		free(vp);
		free(n);
	}
	free(dir);
	return ok;
}

JNIEXPORT jstring JNICALL JNIREG(GetINIFileValue)(JNIEnv *env, jclass cls, jstring file, jstring section, jstring key)
{
	if (file == NULL || section == NULL || key == NULL)
		return NULL;
	char *path = ini_path(env, file);
	char *s = cstr(env, section);
	char *k = cstr(env, key);
	Lines l = lines_read(path);
	jstring r = NULL;
	int start, end, at;
	if (ini_find_section(&l, trim(s), &start, &end) && (at = ini_find_key(&l, start + 1, end, trim(k))) >= 0) {
		char *v = trim(strchr(l.line[at], '=') + 1);
		size_t n = strlen(v);
		if (n >= 2 && (v[0] == '"' || v[0] == '\'') && v[n - 1] == v[0]) {
			v[n - 1] = 0;
			v++;
		}
		r = (*env)->NewStringUTF(env, v);
	}
	lines_free(&l);
	free(path);
	free(s);
	free(k);
	return r;
}

JNIEXPORT jboolean JNICALL JNIREG(SetINIFileValue)(JNIEnv *env, jclass cls, jstring file, jstring section, jstring key, jstring value)
{
	if (file == NULL || section == NULL)
		return JNI_FALSE;
	char *path = ini_path(env, file);
	char *s = cstr(env, section);
	char *k = cstr(env, key);
	char *v = cstr(env, value);
	char *sec = trim(s);
	char *ky = k ? trim(k) : NULL;
	Lines l = lines_read(path);
	int start, end, at;
	int found = ini_find_section(&l, sec, &start, &end);
	char *line = malloc(strlen(sec) + (ky ? strlen(ky) : 0) + (v ? strlen(v) : 0) + 4);
	if (ky != NULL && v != NULL)
		sprintf(line, "%s=%s", ky, v);
	if (ky == NULL) {
		while (found && end > start)
			lines_remove(&l, --end);
	} else if (found && (at = ini_find_key(&l, start + 1, end, ky)) >= 0) {
		lines_remove(&l, at);
		if (v != NULL)
			lines_add(&l, at, line);
	} else if (v != NULL) {
		if (!found) {
			char *header = malloc(strlen(sec) + 3);
			sprintf(header, "[%s]", sec);
			lines_add(&l, l.count, header);
			free(header);
			start = l.count - 1;
			end = l.count;
		}
		while (end > start + 1 && l.line[end - 1][strspn(l.line[end - 1], " \t")] == 0)
			end--;
		lines_add(&l, end, line);
	}
	jboolean ok = lines_write(path, &l);
	free(line);
	lines_free(&l);
	free(path);
	free(s);
	free(k);
	free(v);
	return ok;
}
