/*
 * Stand-in for the native library "cmsn" of the Crimson headband, which we don't have: plain
 * devices in memory that let the app's code run. It answers the calls of
 * tech.velvivan.crimsonsdk.CrimsonNative, plus cmsn_create_device, with which the Dart side creates
 * a device, and calls the callbacks on the caller's thread. Devices are placed below 4 GiB where
 * that is free, so that a device pointer fits the 32 bits that Dart's codec sends as an Int, as on
 * a 32-bit phone. Functions prefixed stub_ let a test act as the headband.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>

typedef struct { double x, y, z; } Point3D;
typedef struct { Point3D *data; int size; } Point3DData;
typedef struct { double *yaw, *pitch, *roll; int size; } EulerAngleData;
typedef struct { Point3DData acc_data, gyro_data; EulerAngleData euler_angle_data; } IMUData;
typedef struct { double *eeg_data; int eeg_size; } EEGData;
typedef struct { double delta, theta, alpha, lowBeta, highBeta, gamma; } EEGStats;

typedef void (*LogCallback)(const char *message);
typedef void (*EEGStatsCallback)(const char *device, EEGStats *stats);
typedef void (*LevelCallback)(const char *device, float level);
typedef void (*StateCallback)(const char *device, int state);
typedef void (*LeadOffCallback)(const char *device, int status, int center, int side);
typedef void (*EEGDataCallback)(const char *device, EEGData *data);
typedef void (*IMUDataCallback)(const char *device, IMUData *data);

enum { LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_NONE };

#define MAX_SAMPLES 64

typedef struct {
    char id[64];
    int contact_state;
    /* The samples of the last EEG and IMU callbacks stay here until the next ones, as a device's do. */
    double eeg[MAX_SAMPLES], acc[3 * MAX_SAMPLES], gyro[3 * MAX_SAMPLES];
    double yaw[MAX_SAMPLES], pitch[MAX_SAMPLES], roll[MAX_SAMPLES];
    EEGStatsCallback on_eeg_stats;
    LevelCallback on_attention, on_meditation, on_social_engagement;
    StateCallback on_orientation, on_contact_state, on_signal_quality;
    LeadOffCallback on_lead_off;
    EEGDataCallback on_eeg_data;
    IMUDataCallback on_imu_data;
} Device;

static LogCallback log_callback;
static int log_level = LOG_INFO;

static void log_line(int level, const char *what, const Device *device) {
    char line[128];
    if (!log_callback || level < log_level) return;
    snprintf(line, sizeof line, "%s [%s]", what, device->id);
    log_callback(line);
}

void cmsn_set_log_callback(LogCallback callback) { log_callback = callback; }
void cmsn_set_log_level(int level) { log_level = level; }

static Device *low_devices, *next_device;

static Device *new_device(void) {
    const size_t size = 64 * sizeof(Device);
    for (unsigned long at = 0x10000000; !low_devices && at < 0xF0000000; at += 0x10000000) {
        void *p = mmap((void *) at, size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS | MAP_FIXED_NOREPLACE, -1, 0);
        if (p == (void *) at) low_devices = next_device = p;
        else if (p != MAP_FAILED) munmap(p, size);
    }
    if (low_devices && next_device < low_devices + 64) return next_device++;
    return calloc(1, sizeof(Device));
}

void *cmsn_create_device(const char *id) {
    Device *device = new_device();
    strncpy(device->id, id, sizeof device->id - 1);
    log_line(LOG_INFO, "device created", device);
    return device;
}

int cmsn_get_contact_state(Device *device) { return device->contact_state; }

#define SETTER(name, type, field)                                              \
    void name(Device *device, type callback) {                                 \
        device->field = callback;                                              \
        log_line(LOG_DEBUG, callback ? #field " set" : #field " cleared", device); \
    }

SETTER(cmsn_set_eeg_stats_callback, EEGStatsCallback, on_eeg_stats)
SETTER(cmsn_set_attention_callback, LevelCallback, on_attention)
SETTER(cmsn_set_meditation_callback, LevelCallback, on_meditation)
SETTER(cmsn_set_social_engagement_callback, LevelCallback, on_social_engagement)
SETTER(cmsn_set_orientation_change_callback, StateCallback, on_orientation)
SETTER(cmsn_set_contact_state_change_callback, StateCallback, on_contact_state)
SETTER(cmsn_set_signal_quality_warning_callback, StateCallback, on_signal_quality)
SETTER(cmsn_set_lead_off_status_callback, LeadOffCallback, on_lead_off)
SETTER(cmsn_set_eeg_data_callback, EEGDataCallback, on_eeg_data)
SETTER(cmsn_set_imu_data_callback, IMUDataCallback, on_imu_data)

/* What a test, acting as the headband, does. */

void stub_set_contact_state(Device *device, int state) { device->contact_state = state; }

void stub_fire_eeg_stats(Device *device, double delta, double theta, double alpha, double low_beta,
                         double high_beta, double gamma) {
    EEGStats stats = { delta, theta, alpha, low_beta, high_beta, gamma };
    if (device->on_eeg_stats) device->on_eeg_stats(device->id, &stats);
}

void stub_fire_attention(Device *device, float level) {
    if (device->on_attention) device->on_attention(device->id, level);
}

void stub_fire_meditation(Device *device, float level) {
    if (device->on_meditation) device->on_meditation(device->id, level);
}

void stub_fire_social_engagement(Device *device, float level) {
    if (device->on_social_engagement) device->on_social_engagement(device->id, level);
}

void stub_fire_orientation(Device *device, int orientation) {
    if (device->on_orientation) device->on_orientation(device->id, orientation);
}

void stub_fire_lead_off(Device *device, int status, int center, int side) {
    if (device->on_lead_off) device->on_lead_off(device->id, status, center, side);
}

void stub_fire_contact_state(Device *device, int state) {
    device->contact_state = state;
    if (device->on_contact_state) device->on_contact_state(device->id, state);
}

void stub_fire_signal_quality(Device *device, int quality) {
    if (device->on_signal_quality) device->on_signal_quality(device->id, quality);
}

static int kept(int size) { return size < MAX_SAMPLES ? size : MAX_SAMPLES; }

void stub_fire_eeg_data(Device *device, double *samples, int size) {
    EEGData data = { device->eeg, kept(size) };
    memcpy(device->eeg, samples, kept(size) * sizeof(double));
    if (device->on_eeg_data) device->on_eeg_data(device->id, &data);
}

/* acc and gyro hold size x, y, z triples; yaw, pitch and roll size values each. */
void stub_fire_imu_data(Device *device, double *acc, double *gyro, double *yaw, double *pitch,
                        double *roll, int size) {
    IMUData data = { { (Point3D *) device->acc, kept(size) }, { (Point3D *) device->gyro, kept(size) },
                     { device->yaw, device->pitch, device->roll, kept(size) } };
    memcpy(device->acc, acc, 3 * kept(size) * sizeof(double));
    memcpy(device->gyro, gyro, 3 * kept(size) * sizeof(double));
    memcpy(device->yaw, yaw, kept(size) * sizeof(double));
    memcpy(device->pitch, pitch, kept(size) * sizeof(double));
    memcpy(device->roll, roll, kept(size) * sizeof(double));
    if (device->on_imu_data) device->on_imu_data(device->id, &data);
}
