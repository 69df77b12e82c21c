/*
 * Stand-in for the native agent library (SMagent) over simulated disks.
 * It is not the maker's library and drives no hardware: every native method
 * that UTMDevice declares is answered from text files, one a disk, in the
 * folder that the environment variable AGENT_DEVICES names. A disk's name is
 * its path. In a disk file, blank lines and lines starting with '#' are
 * skipped; every other line is a key and its value, the last line winning:
 *   address W1 W2 W3 [W4]   bus path, target id, LUN and an optional word
 *   inquiry HH HH ...       standard INQUIRY data
 *   vpdXX HH HH ...         VPD page XX
 *   blockN HH HH ...        first bytes of logical block N, the rest zeros
 *   diagXX HH HH ...        diagnostic page XX
 * Built by the README's build command into target/native (see pom.xml).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

#define MAX_OPEN_DEVICES 256
#define BLOCK_SIZE 512

/* Open devices: a handle is a slot, holding the device's path. */
static char *m_OpenDevices[MAX_OPEN_DEVICES];

static void throwIOException(JNIEnv *env, const char *message)
{
	jclass exceptionClass = (*env)->FindClass(env, "java/io/IOException");
	if (exceptionClass != NULL)
		(*env)->ThrowNew(env, exceptionClass, message);
}

/* The value text of the last line whose key is key, or NULL; the caller frees it. */
static char *lookupValue(const char *path, const char *key)
{
	FILE *file = fopen(path, "r");
	char *line = NULL, *value = NULL;
	size_t capacity = 0;

	if (file == NULL)
		return NULL;
	while (getline(&line, &capacity, file) != -1) {
		char *start = line + strspn(line, " \t");
		size_t keyLength = strcspn(start, " \t\r\n");

		if (keyLength == 0 || *start == '#' || keyLength != strlen(key)
				|| strncasecmp(start, key, keyLength) != 0)
			continue;
		free(value);
		value = strdup(start + keyLength);
	}
	free(line);
	fclose(file);
	return value;
}

/* Reads the hex bytes of the key's line into out, at most max; -1 when there is no such line. */
static int lookupBytes(const char *path, const char *key, unsigned char *out, int max)
{
	char *value = lookupValue(path, key), *next, *end;
	int count = 0;

	if (value == NULL)
		return -1;
	for (next = value; count < max; next = end) {
		long byte = strtol(next, &end, 16);
		if (end == next)
			break;
		out[count++] = (unsigned char) byte;
	}
	free(value);
	return count;
}

static int compareNames(const void *first, const void *second)
{
	return strcmp(*(char * const *) first, *(char * const *) second);
}

/* Paths of the disks in AGENT_DEVICES, in name order; -1 when it names no readable folder. */
static int listDevices(char ***paths)
{
	const char *folder = getenv("AGENT_DEVICES");
	DIR *dir = folder != NULL ? opendir(folder) : NULL;
	struct dirent *entry;
	int count = 0;

	*paths = NULL;
	if (dir == NULL)
		return -1;
	while ((entry = readdir(dir)) != NULL) {
		struct stat status;
		char *path;

		if (entry->d_name[0] == '.')
			continue;
		path = malloc(strlen(folder) + strlen(entry->d_name) + 2);
		sprintf(path, "%s/%s", folder, entry->d_name);
		if (stat(path, &status) != 0 || !S_ISREG(status.st_mode)) {
			free(path);
			continue;
		}
		*paths = realloc(*paths, (count + 1) * sizeof(char *));
		(*paths)[count++] = path;
	}
	closedir(dir);
	if (count > 0)
		qsort(*paths, count, sizeof(char *), compareNames);
	return count;
}

/* A Java String[] of the strings, which it frees. */
static jobjectArray toStringArray(JNIEnv *env, char **strings, int count)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobjectArray result = (*env)->NewObjectArray(env, count, stringClass, NULL);
	int i;

	for (i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, strings[i]));
		free(strings[i]);
	}
	free(strings);
	return result;
}

static jobjectArray getAllDevices(JNIEnv *env, int nullWhenEmpty)
{
	char **paths;
	int count = listDevices(&paths);

	if (count < 0) {
		throwIOException(env, "AGENT_DEVICES names no readable folder");
		return NULL;
	}
	if (count == 0 && nullWhenEmpty)
		return NULL;
	return toStringArray(env, paths, count);
}

/* The path of an open handle; NULL, with an IOException, when the handle is not open. */
static const char *deviceOf(JNIEnv *env, jint handle)
{
	if (handle < 0 || handle >= MAX_OPEN_DEVICES || m_OpenDevices[handle] == NULL) {
		throwIOException(env, "device handle is not open");
		return NULL;
	}
	return m_OpenDevices[handle];
}

static jint openDevice(JNIEnv *env, jstring deviceName)
{
	const char *path = (*env)->GetStringUTFChars(env, deviceName, NULL);
	struct stat status;
	jint handle = 0;

	if (stat(path, &status) != 0) {
		throwIOException(env, "no such device");
		handle = -1;
	} else {
		while (handle < MAX_OPEN_DEVICES && m_OpenDevices[handle] != NULL)
			handle++;
		if (handle == MAX_OPEN_DEVICES) {
			throwIOException(env, "too many open devices");
			handle = -1;
		} else {
			m_OpenDevices[handle] = strdup(path);
		}
	}
	(*env)->ReleaseStringUTFChars(env, deviceName, path);
	return handle;
}

/* The first six bytes of a CDB, zeros past its end. */
static void readCdb(JNIEnv *env, jbyteArray cdb, unsigned char *bytes)
{
	jsize length = (*env)->GetArrayLength(env, cdb);

	memset(bytes, 0, 6);
	(*env)->GetByteArrayRegion(env, cdb, 0, length < 6 ? length : 6, (jbyte *) bytes);
}

static int allocationLength(const unsigned char *cdb)
{
	return (cdb[3] << 8) | cdb[4];
}

/* Copies the key's bytes into buffer, no more than length and the buffer hold. */
static void copyPage(JNIEnv *env, const char *path, const char *key, int length, jbyteArray buffer)
{
	jsize hold = (*env)->GetArrayLength(env, buffer);
	int max = length < hold ? length : hold;
	unsigned char *bytes = malloc(max + 1);
	int count = lookupBytes(path, key, bytes, max);

	if (count < 0)
		throwIOException(env, "device does not support the page");
	else
		(*env)->SetByteArrayRegion(env, buffer, 0, count, (jbyte *) bytes);
	free(bytes);
}

/* Appends a line of the key and count bytes of data to the device file. */
static void appendLine(JNIEnv *env, const char *path, const char *key, const jbyte *data, int count)
{
	FILE *file = fopen(path, "a");
	int i;

	if (file == NULL) {
		throwIOException(env, "device cannot be written");
		return;
	}
	fputs(key, file);
	for (i = 0; i < count; i++)
		fprintf(file, " %02x", data[i] & 0xff);
	fputc('\n', file);
	fclose(file);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry(JNIEnv *env,
		jobject self, jint handle, jstring deviceName, jbyteArray cdb, jbyteArray buffer, jint direction)
{
	const char *path = deviceOf(env, handle);
	unsigned char command[6];
	char key[16];

	if (path == NULL)
		return;
	readCdb(env, cdb, command);
	if (command[0] != 0x12) {
		throwIOException(env, "not an INQUIRY command");
		return;
	}
	if (command[1] & 1)
		sprintf(key, "vpd%02x", command[2]);
	else
		strcpy(key, "inquiry");
	copyPage(env, path, key, allocationLength(command), buffer);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoSendDiag(JNIEnv *env,
		jobject self, jint handle, jbyteArray cdb, jbyteArray buffer, jint direction)
{
	const char *path = deviceOf(env, handle);
	unsigned char command[6];
	char key[16];
	jsize hold;
	jbyte *data;
	int count;

	if (path == NULL)
		return;
	readCdb(env, cdb, command);
	hold = (*env)->GetArrayLength(env, buffer);
	count = allocationLength(command) < hold ? allocationLength(command) : hold;
	if (count == 0)
		return;
	data = (*env)->GetByteArrayElements(env, buffer, NULL);
	sprintf(key, "diag%02x", data[0] & 0xff);
	appendLine(env, path, key, data, count);
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoRecvDiag(JNIEnv *env,
		jobject self, jint handle, jbyteArray cdb, jbyteArray buffer, jint direction)
{
	const char *path = deviceOf(env, handle);
	unsigned char command[6];
	char key[16];

	if (path == NULL)
		return;
	readCdb(env, cdb, command);
	sprintf(key, "diag%02x", command[2]);
	copyPage(env, path, key, allocationLength(command), buffer);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates(JNIEnv *env,
		jclass utmDeviceClass)
{
	return getAllDevices(env, 1);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices(JNIEnv *env,
		jclass utmDeviceClass)
{
	return getAllDevices(env, 0);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(JNIEnv *env,
		jobject self, jstring deviceName)
{
	return openDevice(env, deviceName);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpenx(JNIEnv *env,
		jobject self, jstring deviceName)
{
	return openDevice(env, deviceName);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeRead(JNIEnv *env,
		jobject self, jint handle, jlong offset, jbyteArray buffer, jint blocks)
{
	const char *path = deviceOf(env, handle);
	jsize hold = (*env)->GetArrayLength(env, buffer);
	unsigned char block[BLOCK_SIZE];
	char key[32];
	jint i;

	if (path == NULL)
		return;
	for (i = 0; i < blocks && i * BLOCK_SIZE < hold; i++) {
		int count = hold - i * BLOCK_SIZE < BLOCK_SIZE ? hold - i * BLOCK_SIZE : BLOCK_SIZE;

		memset(block, 0, BLOCK_SIZE);
		sprintf(key, "block%lld", (long long) (offset + i));
		lookupBytes(path, key, block, BLOCK_SIZE);
		(*env)->SetByteArrayRegion(env, buffer, i * BLOCK_SIZE, count, (jbyte *) block);
	}
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeWrite(JNIEnv *env,
		jobject self, jint handle, jlong offset, jbyteArray buffer, jint blocks)
{
	const char *path = deviceOf(env, handle);
	jsize hold = (*env)->GetArrayLength(env, buffer);
	jbyte *data;
	char key[32];
	jint i;

	if (path == NULL)
		return;
	data = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (i = 0; i < blocks && i * BLOCK_SIZE < hold && !(*env)->ExceptionCheck(env); i++) {
		int count = hold - i * BLOCK_SIZE < BLOCK_SIZE ? hold - i * BLOCK_SIZE : BLOCK_SIZE;

		sprintf(key, "block%lld", (long long) (offset + i));
		appendLine(env, path, key, data + i * BLOCK_SIZE, count);
	}
	(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeClose(JNIEnv *env,
		jobject self, jint handle)
{
	if (handle >= 0 && handle < MAX_OPEN_DEVICES) {
		free(m_OpenDevices[handle]);
		m_OpenDevices[handle] = NULL;
	}
}

JNIEXPORT jstring JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetOSNameForLUN(JNIEnv *env,
		jobject self, jint lunNumber, jstring deviceHost, jstring hostOS)
{
	char **paths;
	int count = listDevices(&paths), i;
	jstring found = NULL;

	for (i = 0; i < count; i++) {
		char *address = lookupValue(paths[i], "address"), word[256];
		long lun;

		if (found == NULL && address != NULL
				&& sscanf(address, "%255s %255s %ld", word, word, &lun) == 3 && lun == lunNumber)
			found = (*env)->NewStringUTF(env, paths[i]);
		free(address);
		free(paths[i]);
	}
	free(paths);
	return found;
}

JNIEXPORT jstring JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetHostName(JNIEnv *env,
		jclass utmDeviceClass)
{
	char name[256] = "";

	gethostname(name, sizeof(name) - 1);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetHostType(JNIEnv *env,
		jclass utmDeviceClass)
{
	struct utsname system;

	if (uname(&system) != 0)
		return NULL;
	return (*env)->NewStringUTF(env, system.sysname);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetSCSIDeviceAddress(JNIEnv *env,
		jclass utmDeviceClass, jint handle, jstring deviceName)
{
	const char *path = deviceOf(env, handle);
	char *address, *word, *rest;
	char **words = NULL;
	int count = 0;

	if (path == NULL)
		return NULL;
	address = lookupValue(path, "address");
	if (address == NULL) {
		throwIOException(env, "device has no SCSI address");
		return NULL;
	}
	for (word = strtok_r(address, " \t\r\n", &rest); word != NULL && count < 4;
			word = strtok_r(NULL, " \t\r\n", &rest)) {
		words = realloc(words, (count + 1) * sizeof(char *));
		words[count++] = strdup(word);
	}
	free(address);
	return toStringArray(env, words, count);
}
