/* Stand-in for the adapter makers' native flashing code: shared parts of a simulated chip kept in
   memory behind the adapter (flash, EEPROM, option area), the firmware file formats and the
   operations. Compiled into each library; only the JNI entry points are exported. */
#include <jni.h>
#include <stdint.h>

typedef struct {
    uint32_t fa, fs, ea, es; /* flash and EEPROM: address, size */
    int page, f4, optw;      /* erase page (f4: 16/64/128 KiB sectors), option width in bytes */
    uint8_t *f, *e;
    int nopt;
    uint32_t oa[64];
    jlong ov[64];
} chip_t;

typedef struct {
    const char *name;
    int opt, core, id, ram, buf, boot, page, family, kind; /* kind: 0 SWD, 1 SWIM, 3 serial, 4 DFU, 5 WCH */
    chip_t *c;
} target_t;

typedef struct {
    JNIEnv *env;
    target_t *t;
    int pid, pct;
    jclass fl;
} op_t;

extern int sim_flags, sim_clk, sim_speed;
extern volatile int sim_cancel;
extern char sim_mcu[64];

int sim_file_type(int fd);
int sim_file_size(int fd, int type);
int sim_info(op_t *o, jobject mcu);
int sim_write(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode);
int sim_verify(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode);
int sim_read(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode);
int sim_erase(op_t *o, int mode);
int sim_opread(op_t *o, jlongArray a, jlongArray v);
int sim_opwrite(op_t *o, jlongArray a, jlongArray v);

#define OP(t, pid) (op_t){e, (t), (pid), -2, 0}
