/*
 * STAND-IN for the USB HID memory programmer (vendor 0x0483, product 0x5750).
 * Not the real hidapi: a small libhidapi.so that hid4java loads through JNA when the JVM is
 * started with -Djna.library.path=<this folder>. It emulates the programmer and its memory
 * module (8 banks x 16 pages x 16 bytes) from what HIDController sends:
 *   [0x02 report id, 0x04, bank, page, 16 bytes]  stores the page, replies 0x01 0x04 (ACK)
 *   [0x02 report id, 0x01, bank, page]            replies 64 bytes, bytes 2..17 = the page
 * Optional state folder HIDAPI_STUB_DIR: memory.bin (kept across restarts), a file "unplugged"
 * (no programmer listed), a file "nomemory" (every request answers 0x01 0x03) and a file "silent"
 * (the programmer answers as many more requests as the number in it, none if it holds none).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#define VENDOR_ID 0x0483
#define PRODUCT_ID 0x5750
#define MEMORY_SIZE (8 * 16 * 16)

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

typedef struct hid_device_ {
    unsigned char reply[64];
    int pending;
} hid_device;

static hid_device device;
static unsigned char memory[MEMORY_SIZE];

static int state_file(const char *name, char *out, size_t size) {
    const char *dir = getenv("HIDAPI_STUB_DIR");
    if (dir == NULL || *dir == '\0') return 0;
    snprintf(out, size, "%s/%s", dir, name);
    return 1;
}

static int state_flag(const char *name) {
    char path[4096];
    return state_file(name, path, sizeof path) && access(path, F_OK) == 0;
}

static int silent(void) {
    char path[4096], text[16] = "";
    FILE *f;
    int left;
    if (!state_file("silent", path, sizeof path) || (f = fopen(path, "r")) == NULL) return 0;
    if (fgets(text, sizeof text, f) == NULL) text[0] = '\0';
    fclose(f);
    left = atoi(text);
    if (left <= 0) return 1;
    if ((f = fopen(path, "w")) != NULL) {
        fprintf(f, "%d", left - 1);
        fclose(f);
    }
    return 0;
}

static void load_memory(void) {
    char path[4096];
    FILE *f;
    memset(memory, 0, sizeof memory);
    if (state_file("memory.bin", path, sizeof path) && (f = fopen(path, "rb")) != NULL) {
        if (fread(memory, 1, sizeof memory, f) != sizeof memory) memset(memory, 0, sizeof memory);
        fclose(f);
    }
}

static void save_memory(void) {
    char path[4096];
    FILE *f;
    if (state_file("memory.bin", path, sizeof path) && (f = fopen(path, "wb")) != NULL) {
        fwrite(memory, 1, sizeof memory, f);
        fclose(f);
    }
}

int hid_init(void) { return 0; }

int hid_exit(void) { return 0; }

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    struct hid_device_info *info;
    if (state_flag("unplugged")) return NULL;
    if ((vendor_id != 0 && vendor_id != VENDOR_ID) || (product_id != 0 && product_id != PRODUCT_ID)) return NULL;
    info = calloc(1, sizeof *info);
    info->path = strdup("stub-programmer");
    info->vendor_id = VENDOR_ID;
    info->product_id = PRODUCT_ID;
    info->serial_number = wcsdup(L"0001");
    info->release_number = 0x0100;
    info->manufacturer_string = wcsdup(L"stand-in");
    info->product_string = wcsdup(L"memory programmer stand-in");
    return info;
}

void hid_free_enumeration(struct hid_device_info *info) {
    while (info != NULL) {
        struct hid_device_info *next = info->next;
        free(info->path);
        free(info->serial_number);
        free(info->manufacturer_string);
        free(info->product_string);
        free(info);
        info = next;
    }
}

hid_device *hid_open_path(const char *path) {
    if (state_flag("unplugged") || strcmp(path, "stub-programmer") != 0) return NULL;
    load_memory();
    device.pending = 0;
    return &device;
}

void hid_close(hid_device *dev) { (void) dev; }

int hid_write(hid_device *dev, const unsigned char *data, size_t length) {
    /* data[0] is the report id; the command follows. */
    int address;
    if (length < 4) return -1;
    memset(dev->reply, 0, sizeof dev->reply);
    dev->pending = !silent();
    dev->reply[0] = 0x01;
    if (state_flag("nomemory")) {
        dev->reply[1] = 0x03;
        return (int) length;
    }
    address = ((data[2] & 0x07) * 16 + (data[3] & 0x0F)) * 16;
    if (data[1] == 0x04 && length >= 20) {
        memcpy(memory + address, data + 4, 16);
        save_memory();
        dev->reply[1] = 0x04;
    } else if (data[1] == 0x01) {
        dev->reply[1] = 0x01;
        memcpy(dev->reply + 2, memory + address, 16);
    } else {
        dev->reply[1] = 0x03;
    }
    return (int) length;
}

int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int milliseconds) {
    (void) milliseconds;
    if (!dev->pending) return 0;
    if (length > sizeof dev->reply) length = sizeof dev->reply;
    memcpy(data, dev->reply, length);
    dev->pending = 0;
    return (int) length;
}

const wchar_t *hid_error(hid_device *dev) { (void) dev; return NULL; }
