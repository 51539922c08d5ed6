/*
 * Stand-in for the native library "fusisdk" of the Focus 1 headband, which we don't have: a plain
 * headband in memory that lets the app's code run. It holds headbands keyed by MAC, answers the
 * calls of tech.velvivan.fusi.sdk.bridge.FusiLibrary and tech.velvivan.headband_sdk.focus1.FusiSDK
 * with their signatures and structs, and calls the callbacks on the caller's thread, but for the
 * end of a connect, which comes from a thread of its own as a device's would. Functions prefixed
 * stub_ let a test act as the headband.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { const char *mac, *name, *ip; } FusiDeviceInfo;
typedef struct { int code; const char *message; } FusiError;
typedef struct { const char *ssid, *mac, *encryption, *password; } WifiInfo;
typedef struct { int size; double *data; double sample_rate, pga; } EEGData;
typedef struct { void *device; double delta, theta, alpha, lowBeta, highBeta, gamma; } EEGStats;

typedef void (*StateCallback)(const char *mac, int state);
typedef void (*ValueCallback)(const char *mac, double value);
typedef void (*MacCallback)(const char *mac);
typedef void (*ErrorCallback)(const char *mac, FusiError error);
typedef void (*EEGDataCallback)(const char *mac, EEGData *data);
typedef void (*EEGStatsCallback)(const char *mac, EEGStats *stats);
typedef void (*FirmwareCallback)(const char *mac, int status, int progress);
typedef void (*LogCallback)(const char *message);
typedef void (*SearchCallback)(FusiDeviceInfo *list, int count, FusiError *error);
typedef void (*ScanCallback)(WifiInfo *list, int count, FusiError *error);
typedef void (*SwitchCallback)(int code);

#define MAX_HEADBANDS 16
#define MAX_NETWORKS 8
#define TEXT 64

typedef struct { char ssid[TEXT], mac[TEXT], encryption[TEXT]; } Network;

typedef struct {
    int used, discoverable;
    char mac[TEXT], name[TEXT], ip[TEXT], firmware_version[TEXT], firmware_info[TEXT];
    double battery_level, alpha_peak;
    int charging, mode, orientation, contact_state, led_color, station_mode, impedance_test;
    int network_count, wifi_connected;
    Network networks[MAX_NETWORKS];
    StateCallback on_connection, on_contact_state, on_orientation;
    ValueCallback on_attention, on_meditation;
    MacCallback on_blink, on_powerband_noise;
    ErrorCallback on_error;
    EEGDataCallback on_eeg_data;
    EEGStatsCallback on_eeg_stats;
} Headband;

static Headband headbands[MAX_HEADBANDS];
static LogCallback log_callback;
static int search_error_code;
static char search_error_message[TEXT];

static void copy(char *to, const char *from) {
    strncpy(to, from ? from : "", TEXT - 1);
    to[TEXT - 1] = 0;
}

static void log_line(const char *what, const Headband *h) {
    char line[2 * TEXT];
    if (!log_callback) return;
    strcpy(line, what);
    strcat(line, " ");
    strcat(line, h->mac);
    log_callback(line);
}

static Headband *find(const char *mac) {
    for (int i = 0; mac && i < MAX_HEADBANDS; i++)
        if (headbands[i].used && strcmp(headbands[i].mac, mac) == 0) return &headbands[i];
    return NULL;
}

/* The headband with this MAC, added with the default state of a new headband if it is unknown. */
static Headband *find_or_add(const char *mac) {
    Headband *h = find(mac);
    for (int i = 0; !h && i < MAX_HEADBANDS; i++) {
        if (headbands[i].used) continue;
        h = &headbands[i];
        memset(h, 0, sizeof *h);
        h->used = 1;
        copy(h->mac, mac);
        copy(h->firmware_version, "1.0.0");
        copy(h->firmware_info, "stand-in");
        h->battery_level = 0.9;
        h->alpha_peak = 10.0;
        h->contact_state = 1; /* NO_CONTACT */
    }
    return h;
}

void *fusi_device_create(FusiDeviceInfo info) {
    Headband *h = find_or_add(info.mac);
    if (!h) return NULL;
    copy(h->name, info.name);
    copy(h->ip, info.ip);
    return h;
}

int fusi_device_dispose(Headband *h) {
    memset(h, 0, sizeof *h);
    return 0;
}

int set_ip(Headband *h, const char *ip) { copy(h->ip, ip); return 0; }

static void *finish_connect(void *headband) {
    Headband *h = headband;
    usleep(250 * 1000);
    if (h->on_connection) h->on_connection(h->mac, 1); /* CONNECTED */
    return NULL;
}

int fusi_connect(Headband *h, StateCallback callback, int timeout) {
    pthread_t thread;
    (void) timeout;
    h->on_connection = callback;
    log_line("connect", h);
    if (callback) callback(h->mac, 0); /* CONNECTING */
    pthread_create(&thread, NULL, finish_connect, h);
    pthread_detach(thread);
    return 0;
}

int fusi_disconnect(Headband *h) {
    log_line("disconnect", h);
    if (h->on_connection) h->on_connection(h->mac, 3); /* DISCONNECTED */
    return 0;
}

int set_log_callback(LogCallback callback) { log_callback = callback; return 0; }
int set_device_connection_callback(Headband *h, StateCallback f) { h->on_connection = f; return 0; }
int set_device_contact_state_callback(Headband *h, StateCallback f) { h->on_contact_state = f; return 0; }
int set_device_orientation_callback(Headband *h, StateCallback f) { h->on_orientation = f; return 0; }
int set_attention_callback(Headband *h, ValueCallback f) { h->on_attention = f; return 0; }
int set_meditation_callback(Headband *h, ValueCallback f) { h->on_meditation = f; return 0; }
int set_blink_callback(Headband *h, MacCallback f) { h->on_blink = f; return 0; }
int set_powerband_noise_callback(Headband *h, MacCallback f) { h->on_powerband_noise = f; return 0; }
int set_error_callback(Headband *h, ErrorCallback f) { h->on_error = f; return 0; }
int set_eeg_data_callback(Headband *h, EEGDataCallback f) { h->on_eeg_data = f; return 0; }
int set_eeg_stats_callback(Headband *h, EEGStatsCallback f) { h->on_eeg_stats = f; return 0; }

const char *get_firmware_version(Headband *h) { return h->firmware_version; }
const char *get_firmware_info(Headband *h) { return h->firmware_info; }
double get_battery_level(Headband *h) { return h->battery_level; }
double get_alpha_peak(Headband *h) { return h->alpha_peak; }
int is_charging(Headband *h) { return h->charging; }
int get_device_mode(Headband *h) { return h->mode; }
int get_device_orientation(Headband *h) { return h->orientation; }
int get_device_contact_state(Headband *h) { return h->contact_state; }
int is_impedance_test_enabled(Headband *h) { return h->impedance_test; }
void set_impedance_test_enabled(Headband *h, int enabled) { h->impedance_test = enabled; }
int fusi_set_forehead_led_color(Headband *h, int color) { h->led_color = color; return 0; }

int fusi_devices_search(SearchCallback callback, int timeout) {
    FusiDeviceInfo list[MAX_HEADBANDS];
    FusiError error = { 0, "" };
    int count = 0;
    (void) timeout;
    if (search_error_code) {
        error.code = search_error_code;
        error.message = search_error_message;
        search_error_code = 0;
        callback(NULL, -1, &error);
        return 0;
    }
    for (int i = 0; i < MAX_HEADBANDS; i++) {
        Headband *h = &headbands[i];
        if (!h->used || !h->discoverable) continue;
        list[count].mac = h->mac;
        list[count].name = h->name;
        list[count].ip = h->ip;
        count++;
    }
    callback(count ? list : NULL, count, &error);
    return 0;
}

int fusi_update_firmware(Headband *h, const unsigned char *image, int length, FirmwareCallback callback) {
    int blank = 1;
    log_line("update firmware", h);
    for (int i = 0; i < length; i++) blank = blank && image[i] == 0;
    if (blank) {
        callback(h->mac, -12, 0); /* ERROR_FW_DATA */
        return 0;
    }
    for (int stage = 0; stage <= 4; stage++) callback(h->mac, stage, stage * 25);
    return 0;
}

int fusi_scan_wifi(FusiDeviceInfo info, ScanCallback callback) {
    Headband *h = find(info.mac);
    WifiInfo list[MAX_NETWORKS];
    FusiError error = { -1, "unknown headband" };
    if (!h) {
        callback(NULL, -1, &error);
        return 0;
    }
    for (int i = 0; i < h->network_count; i++) {
        list[i].ssid = h->networks[i].ssid;
        list[i].mac = h->networks[i].mac;
        list[i].encryption = h->networks[i].encryption;
        list[i].password = "";
    }
    error.code = 0;
    error.message = "";
    callback(h->network_count ? list : NULL, h->network_count, &error);
    return 0;
}

int fusi_switch_wifi(FusiDeviceInfo info, WifiInfo wifi, SwitchCallback callback) {
    Headband *h = find(info.mac);
    int code = -1;
    for (int i = 0; h && i < h->network_count; i++)
        if (wifi.ssid && strcmp(h->networks[i].ssid, wifi.ssid) == 0) code = 0;
    if (h) h->wifi_connected = code == 0;
    callback(code);
    return 0;
}

int fusi_check_wifi_connectivity(FusiDeviceInfo info) {
    Headband *h = find(info.mac);
    return h && h->wifi_connected;
}

int fusi_set_station_mode(FusiDeviceInfo info, int mode) {
    Headband *h = find(info.mac);
    if (!h) return -1;
    h->station_mode = mode;
    return 0;
}

int fusi_restart(FusiDeviceInfo info) { (void) info; return 0; }

/* What a test, acting as the headband, does. */

void stub_add_headband(const char *mac, const char *name, const char *ip) {
    Headband *h = find_or_add(mac);
    h->discoverable = 1;
    copy(h->name, name);
    copy(h->ip, ip);
}

void stub_add_network(const char *mac, const char *ssid, const char *bssid, const char *encryption) {
    Headband *h = find_or_add(mac);
    Network *n = &h->networks[h->network_count++];
    copy(n->ssid, ssid);
    copy(n->mac, bssid);
    copy(n->encryption, encryption);
}

void stub_fail_next_search(int code, const char *message) {
    search_error_code = code;
    copy(search_error_message, message);
}

void stub_set_battery_level(const char *mac, double level) { find_or_add(mac)->battery_level = level; }
void stub_set_alpha_peak(const char *mac, double peak) { find_or_add(mac)->alpha_peak = peak; }
void stub_set_charging(const char *mac, int charging) { find_or_add(mac)->charging = charging; }
void stub_set_mode(const char *mac, int mode) { find_or_add(mac)->mode = mode; }
void stub_set_orientation(const char *mac, int orientation) { find_or_add(mac)->orientation = orientation; }
void stub_set_contact_state(const char *mac, int state) { find_or_add(mac)->contact_state = state; }

void stub_set_firmware(const char *mac, const char *version, const char *info) {
    Headband *h = find_or_add(mac);
    copy(h->firmware_version, version);
    copy(h->firmware_info, info);
}

int stub_get_led_color(const char *mac) { return find_or_add(mac)->led_color; }
int stub_get_station_mode(const char *mac) { return find_or_add(mac)->station_mode; }

void stub_fire_attention(const char *mac, double value) {
    Headband *h = find(mac);
    if (h && h->on_attention) h->on_attention(h->mac, value);
}

void stub_fire_meditation(const char *mac, double value) {
    Headband *h = find(mac);
    if (h && h->on_meditation) h->on_meditation(h->mac, value);
}

void stub_fire_blink(const char *mac) {
    Headband *h = find(mac);
    if (h && h->on_blink) h->on_blink(h->mac);
}

void stub_fire_signal_warning(const char *mac) {
    Headband *h = find(mac);
    if (h && h->on_powerband_noise) h->on_powerband_noise(h->mac);
}

void stub_fire_eeg_data(const char *mac, double *samples, int size, double sample_rate, double pga) {
    Headband *h = find(mac);
    EEGData data = { size, samples, sample_rate, pga };
    if (h && h->on_eeg_data) h->on_eeg_data(h->mac, &data);
}

void stub_fire_eeg_stats(const char *mac, double delta, double theta, double alpha, double low_beta,
                         double high_beta, double gamma) {
    Headband *h = find(mac);
    EEGStats stats = { h, delta, theta, alpha, low_beta, high_beta, gamma };
    if (h && h->on_eeg_stats) h->on_eeg_stats(h->mac, &stats);
}

void stub_fire_error(const char *mac, int code, const char *message) {
    Headband *h = find(mac);
    FusiError error = { code, message };
    if (h && h->on_error) h->on_error(h->mac, error);
}

void stub_fire_orientation(const char *mac, int orientation) {
    Headband *h = find(mac);
    if (!h) return;
    h->orientation = orientation;
    if (h->on_orientation) h->on_orientation(h->mac, orientation);
}

void stub_fire_contact_state(const char *mac, int state) {
    Headband *h = find(mac);
    if (!h) return;
    h->contact_state = state;
    if (h->on_contact_state) h->on_contact_state(h->mac, state);
}

void stub_fire_connection_state(const char *mac, int state) {
    Headband *h = find(mac);
    if (h && h->on_connection) h->on_connection(h->mac, state);
}
