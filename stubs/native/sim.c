/* Stand-in for the adapter makers' native flashing code: the simulated chip behind the adapter,
   the firmware file formats (BIN, Intel HEX, S-record, DfuSe; ELF is told apart but not written)
   and the operations. */
#include "sim.h"
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

int sim_flags, sim_clk, sim_speed;
volatile int sim_cancel;
char sim_mcu[64];

typedef struct { uint32_t a, n, cap; uint8_t *d; } seg_t;
typedef struct { seg_t *s; int n; uint32_t total; } img_t;

static const char *kinds[] = {"SWD", "SWIM", "", "serial bootloader", "DFU", "WCH ISP"};
static const char *formats[] = {"BIN", "Intel HEX", "S-record", "DfuSe", "ELF"};

static void call(op_t *o, const char *m, int v, const char *s)
{
    JNIEnv *env = o->env;
    jmethodID id;
    jstring js;
    if (!o->fl && !(o->fl = (*env)->FindClass(env, "ru/dornezo/zflasherstm32/Flasher"))) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (!(id = (*env)->GetStaticMethodID(env, o->fl, m, "(ILjava/lang/String;)V"))) {
        (*env)->ExceptionClear(env);
        return;
    }
    js = (*env)->NewStringUTF(env, s);
    (*env)->CallStaticVoidMethod(env, o->fl, id, v, js);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, js);
}

static void say(op_t *o, int level, const char *fmt, ...)
{
    char b[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(b, sizeof b, fmt, ap);
    va_end(ap);
    call(o, "jAddText", level, b);
}

/* sends the percentage when it changes; answers non-zero once cancelled */
static int progress(op_t *o, const char *what, uint32_t done, uint32_t total)
{
    int p = total ? (int) ((uint64_t) done * 100 / total) : 100;
    if (p != o->pct)
        call(o, "jSetProgress", o->pct = p, what);
    return sim_cancel;
}

static void ready(chip_t *c)
{
    if (c->f)
        return;
    memset(c->f = malloc(c->fs), 0xFF, c->fs);
    if (c->es)
        memset(c->e = malloc(c->es), 0xFF, c->es);
}

static uint8_t *region(chip_t *c, uint32_t a, uint32_t *lo, uint32_t *len)
{
    ready(c);
    if (a - c->fa < c->fs)
        return *lo = c->fa, *len = c->fs, c->f;
    if (a - c->ea < c->es)
        return *lo = c->ea, *len = c->es, c->e;
    return NULL;
}

/* the memory of [a, a + n) when it lies in flash or EEPROM */
static uint8_t *at(chip_t *c, uint32_t a, uint32_t n)
{
    uint32_t lo, len;
    uint8_t *m = region(c, a, &lo, &len);
    return m && (uint64_t) (a - lo) + n <= len ? m + (a - lo) : NULL;
}

static void page_of(chip_t *c, uint32_t off, uint32_t *start, uint32_t *len)
{
    if (!c->f4)
        *len = c->page, *start = off / c->page * c->page;
    else if (off < 0x10000)
        *len = 0x4000, *start = off & ~0x3FFFu;
    else if (off < 0x20000)
        *len = 0x10000, *start = 0x10000;
    else
        *len = 0x20000, *start = off & ~0x1FFFFu;
}

static uint32_t le32(const uint8_t *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static int hx(const uint8_t *p)
{
    int v = 0, i, c;
    for (i = 0; i < 2; i++) {
        c = p[i] | 32;
        if (c >= '0' && c <= '9')
            v = v << 4 | (c - '0');
        else if (c >= 'a' && c <= 'f')
            v = v << 4 | (c - 'a' + 10);
        else
            return -1;
    }
    return v;
}

static void add(img_t *im, uint32_t a, const uint8_t *d, uint32_t n)
{
    seg_t *l = im->n ? &im->s[im->n - 1] : NULL;
    if (!n)
        return;
    if (!l || l->a + l->n != a) {
        im->s = realloc(im->s, (im->n + 1) * sizeof *im->s);
        l = &im->s[im->n++];
        *l = (seg_t) {a, 0, 0, NULL};
    }
    if (l->n + n > l->cap)
        l->d = realloc(l->d, l->cap = (l->n + n) * 2);
    memcpy(l->d + l->n, d, n);
    l->n += n;
    im->total += n;
}

static void drop(img_t *im)
{
    while (im->n)
        free(im->s[--im->n].d);
    free(im->s);
    *im = (img_t) {0};
}

/* Intel HEX (kind 1) or S-record (kind 2) text */
static int parse_text(const uint8_t *b, size_t n, int kind, img_t *im)
{
    uint8_t r[300];
    uint32_t base = 0, a;
    size_t i = 0, e, s;
    int m, sum, t, al, x, lines = 0;
    while (i < n) {
        if (b[i] == '\r' || b[i] == '\n' || b[i] == ' ' || b[i] == '\t') {
            i++;
            continue;
        }
        for (e = i; e < n && b[e] != '\r' && b[e] != '\n'; e++);
        while (b[e - 1] == ' ' || b[e - 1] == '\t')
            e--;
        if (kind == 1 ? b[i] != ':' : b[i] != 'S' || e - i < 2 || b[i + 1] < '0' || b[i + 1] > '9')
            return -1;
        t = b[i + 1] - '0';
        s = i + (kind == 1 ? 1 : 2);
        if ((e - s) % 2 || (e - s) / 2 > sizeof r || e - s < (kind == 1 ? 10 : 6))
            return -1;
        for (m = sum = 0; s < e; s += 2) {
            if ((x = hx(b + s)) < 0)
                return -1;
            sum += r[m++] = (uint8_t) x;
        }
        lines++;
        i = e;
        if (kind == 1) {
            if (m != r[0] + 5 || sum & 0xFF)
                return -1;
            t = r[3];
            if (t == 0)
                add(im, base + (r[1] << 8 | r[2]), r + 4, r[0]);
            else if (t == 1)
                return 0;
            else if (t == 2 || t == 4)
                base = (uint32_t) (r[4] << 8 | r[5]) << (t == 2 ? 4 : 16);
            else if (t != 3 && t != 5)
                return -1;
            continue;
        }
        if (m != r[0] + 1 || (sum & 0xFF) != 0xFF || t == 4)
            return -1;
        al = t >= 1 && t <= 3 ? t + 1 : 0;
        if (m < al + 2)
            return -1;
        for (a = 0, s = 1; (int) s <= al; s++)
            a = a << 8 | r[s];
        if (al)
            add(im, a, r + 1 + al, m - 2 - al);
    }
    return lines ? 0 : -1;
}

static int parse_dfu(const uint8_t *b, size_t n, img_t *im)
{
    size_t p = 11;
    uint32_t ne, a, sz;
    int t;
    if (n < 27 || memcmp(b, "DfuSe", 5))
        return -1;
    n -= 16; /* suffix */
    for (t = 0; t < b[10]; t++) {
        if (p + 274 > n || memcmp(b + p, "Target", 6))
            return -1;
        ne = le32(b + p + 270);
        for (p += 274; ne--; p += sz) {
            if (p + 8 > n)
                return -1;
            a = le32(b + p), sz = le32(b + p + 4);
            if (sz > n - (p += 8))
                return -1;
            add(im, a, b + p, sz);
        }
    }
    return 0;
}

/* 32-bit little-endian ELF, told by its header alone: its segments are not written */
static int is_elf(const uint8_t *b, size_t n)
{
    return n >= 52 && !memcmp(b, "\177ELF", 4) && b[4] == 1 && b[5] == 1;
}

static int parse(const uint8_t *b, size_t n, int type, uint32_t addr, uint32_t size, img_t *im)
{
    switch (type) {
    case 1:
    case 2:
        return parse_text(b, n, type, im);
    case 3:
        return parse_dfu(b, n, im);
    }
    add(im, addr, b, size && size < n ? size : n);
    return 0;
}

static int detect(const uint8_t *b, size_t n)
{
    img_t im = {0};
    int t, r;
    if (is_elf(b, n))
        return 4;
    for (t = 3; t > 0; t--) {
        r = parse(b, n, t, 0, 0, &im);
        drop(&im);
        if (!r)
            return t;
    }
    return 0;
}

/* reads the whole file behind fd and closes it */
static uint8_t *slurp(int fd, size_t *len)
{
    size_t cap = 65536, n = 0;
    uint8_t *b;
    ssize_t r;
    if (fd < 0)
        return NULL;
    lseek(fd, 0, SEEK_SET);
    b = malloc(cap);
    while ((r = read(fd, b + n, cap - n)) > 0)
        if ((n += r) == cap)
            b = realloc(b, cap *= 2);
    close(fd);
    if (r < 0)
        free(b), b = NULL;
    *len = n;
    return b;
}

static int put(int fd, const char *b, size_t n)
{
    ssize_t w;
    for (; n; b += w, n -= w)
        if ((w = write(fd, b, n)) <= 0)
            return -1;
    return 0;
}

int sim_file_type(int fd)
{
    size_t n;
    uint8_t *b = slurp(fd, &n);
    int t = b ? detect(b, n) : -1;
    free(b);
    return t;
}

int sim_file_size(int fd, int type)
{
    size_t n;
    uint8_t *b = slurp(fd, &n);
    img_t im = {0};
    uint32_t size = b && !parse(b, n, type, 0, 0, &im) ? im.total : 0;
    drop(&im);
    free(b);
    return (int) size;
}

/* the connect log */
static void begin(op_t *o)
{
    target_t *t = o->t;
    sim_cancel = 0;
    ready(t->c);
    if (o->pid >= 0)
        say(o, 0, "Adapter 0x%04X, %s", o->pid, kinds[t->kind]);
    else
        say(o, 0, "Connect: %s", kinds[t->kind]);
    if (t->kind == 0)
        say(o, 0, "SWD clock %d%s", sim_clk, sim_flags & 2 ? ", connect under reset" : "");
    else if (t->kind == 1)
        say(o, 0, "SWIM speed %d, MCU %s", sim_speed, sim_mcu[0] ? sim_mcu : "auto");
    say(o, 0, "Found %s, ID 0x%X", t->name, t->id);
}

static int finish(op_t *o, int mode, int r)
{
    if (r)
        say(o, 2, "Failed (%d)", r);
    else
        say(o, 0, "Done%s", mode & 0x10 ? ", leaving the bootloader" : mode & 8 ? "" : ", target reset");
    return r;
}

static int load(op_t *o, int ffd, uint32_t addr, uint32_t size, img_t *im)
{
    size_t n;
    uint8_t *b = slurp(ffd, &n);
    int t;
    if (!b) {
        say(o, 2, "Cannot read the file");
        return -1;
    }
    parse(b, n, t = detect(b, n), addr, size, im);
    free(b);
    say(o, 0, "File: %s, %u bytes", formats[t], im->total);
    if (t == 4) {
        say(o, 2, "ELF files are not written");
        return 14;
    }
    if (im->total)
        return 0;
    say(o, 2, "The file holds no data");
    return -1;
}

static int fits(op_t *o, img_t *im)
{
    int i;
    for (i = 0; i < im->n; i++)
        if (!at(o->t->c, im->s[i].a, im->s[i].n)) {
            say(o, 2, "0x%08X..0x%08X lies outside the chip's memory", im->s[i].a, im->s[i].a + im->s[i].n - 1);
            return 0;
        }
    return 1;
}

static int wipe(op_t *o)
{
    chip_t *c = o->t->c;
    uint32_t off, ps, pn;
    o->pct = -2;
    for (off = 0; off < c->fs; off = ps + pn) {
        page_of(c, off, &ps, &pn);
        memset(c->f + ps, 0xFF, pn);
        if (progress(o, "Erasing...", ps + pn, c->fs))
            return 22;
    }
    say(o, 0, "Flash erased");
    return 0;
}

static void erase_pages(op_t *o, img_t *im)
{
    chip_t *c = o->t->c;
    uint32_t a, ps, pn, last = ~0u;
    int i, pages = 0;
    for (i = 0; i < im->n; i++)
        for (a = im->s[i].a; a - c->fa < c->fs && a < im->s[i].a + im->s[i].n; a = c->fa + ps + pn) {
            page_of(c, a - c->fa, &ps, &pn);
            if (ps != last)
                memset(c->f + (last = ps), 0xFF, pn), pages++;
        }
    say(o, 0, "Erased %d page(s)", pages);
}

/* writes the image (flash bits only go from 1 to 0) or compares it with the chip */
static int walk(op_t *o, img_t *im, int verify)
{
    chip_t *c = o->t->c;
    const char *what = verify ? "Verifying..." : "Writing...";
    uint32_t k, done = 0;
    int i, fl;
    uint8_t *m;
    o->pct = -2;
    for (i = 0; i < im->n; i++) {
        seg_t *s = &im->s[i];
        m = at(c, s->a, s->n), fl = s->a - c->fa < c->fs;
        for (k = 0; k < s->n; k++, done++) {
            if (!verify)
                m[k] = fl ? m[k] & s->d[k] : s->d[k];
            else if (m[k] != s->d[k]) {
                say(o, 2, "Mismatch at 0x%08X: chip 0x%02X, file 0x%02X", s->a + k, m[k], s->d[k]);
                return 5;
            }
            if (!(done & 1023) && progress(o, what, done, im->total))
                return 22;
        }
    }
    progress(o, what, done, im->total);
    say(o, 0, verify ? "Verified %u bytes" : "Written %u bytes", done);
    return 0;
}

int sim_write(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode)
{
    target_t *t = o->t;
    img_t im = {0};
    int r, swim = t->kind == 1;
    begin(o);
    if ((r = load(o, ffd, addr, size, &im)))
        r = r < 0 ? 4 : r;
    else if ((sim_flags & 1) && t->kind != 3 && strncmp(t->name, "F1", 2) && strncmp(t->name, "GD32F1", 6)
            && strncmp(t->name, "CH32F1", 6) && im.total > (swim ? 16384u : 32768u)) {
        say(o, 2, "Images over %d KiB need the unlock", swim ? 16 : 32);
        r = swim ? 21 : 8;
    } else if (!fits(o, &im))
        r = 20;
    else {
        if (mode & 5)
            r = wipe(o);
        else
            erase_pages(o, &im), r = 0;
        if (!r && !(r = walk(o, &im, 0)) && (mode & 2))
            r = walk(o, &im, 1);
    }
    drop(&im);
    return finish(o, mode, r);
}

int sim_verify(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode)
{
    img_t im = {0};
    int r;
    begin(o);
    if (!(r = load(o, ffd, addr, size, &im)))
        r = fits(o, &im) ? walk(o, &im, 1) : 20;
    else if (r < 0)
        r = 3;
    drop(&im);
    return finish(o, mode, r);
}

static int rec(char *b, uint32_t a, int type, const uint8_t *d, int n)
{
    int i, sum = n + (a >> 8) + a + type, l = sprintf(b, ":%02X%04X%02X", n, a & 0xFFFF, type);
    for (i = 0; i < n; i++)
        l += sprintf(b + l, "%02X", d[i]), sum += d[i];
    return l + sprintf(b + l, "%02X\n", -sum & 0xFF);
}

int sim_read(op_t *o, int ffd, uint32_t addr, uint32_t size, int mode)
{
    uint32_t lo, len, k, j, n, q, a, hi = ~0u;
    int hex = o->t->kind != 3 && (mode >> 8 & 15) == 1, r = 0;
    uint8_t *m, h[2];
    char b[4096];
    size_t bl;
    begin(o);
    if (ffd < 0) {
        say(o, 2, "Cannot open the file");
        return finish(o, mode, 3);
    }
    m = region(o->t->c, addr, &lo, &len);
    if (m && !size)
        size = lo + len - addr;
    if (!m || (uint64_t) (addr - lo) + size > len) {
        say(o, 2, "0x%08X, %u bytes lies outside the chip's memory", addr, size);
        close(ffd);
        return finish(o, mode, 3);
    }
    m += addr - lo;
    say(o, 0, "Reading %u bytes from 0x%08X as %s", size, addr, formats[hex]);
    o->pct = -2;
    for (k = 0; k < size && !r; k += n) {
        n = size - k < 1024 ? size - k : 1024;
        if (!hex)
            memcpy(b, m + k, bl = n);
        else
            for (bl = 0, j = 0; j < n; j += q) {
                a = addr + k + j;
                q = n - j < 16 ? n - j : 16;
                if (q > 0x10000 - (a & 0xFFFF))
                    q = 0x10000 - (a & 0xFFFF);
                if (a >> 16 != hi)
                    hi = a >> 16, h[0] = hi >> 8, h[1] = hi, bl += rec(b + bl, 0, 4, h, 2);
                bl += rec(b + bl, a, 0, m + k + j, q);
            }
        r = put(ffd, b, bl) ? 3 : progress(o, "Reading...", k + n, size) ? 22 : 0;
    }
    if (!r && hex && put(ffd, ":00000001FF\n", 12))
        r = 3;
    close(ffd);
    return finish(o, mode, r);
}

int sim_erase(op_t *o, int mode)
{
    begin(o);
    return finish(o, mode, wipe(o));
}

int sim_info(op_t *o, jobject mcu)
{
    JNIEnv *env = o->env;
    target_t *t = o->t;
    jmethodID id;
    jstring n;
    begin(o);
    if (!mcu || !(id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mcu), "setInformation",
            "(Ljava/lang/String;IIIIIIIIIII)V"))) {
        (*env)->ExceptionClear(env);
        return finish(o, 8, 14);
    }
    n = (*env)->NewStringUTF(env, t->name);
    (*env)->CallVoidMethod(env, mcu, id, n, t->opt, t->core, t->id, (jint) t->c->es, t->ram, (jint) t->c->fs,
            t->buf, t->boot, 0, t->page, t->family);
    (*env)->DeleteLocalRef(env, n);
    say(o, 0, "Flash %u KiB at 0x%08X, RAM %d KiB", t->c->fs >> 10, t->c->fa, t->ram >> 10);
    return 0;
}

/* addresses: 0-terminated list; values: one per address, read into or written from */
static int ops(op_t *o, jlongArray A, jlongArray V, int wr)
{
    JNIEnv *env = o->env;
    chip_t *c = o->t->c;
    jlong *a, *v;
    jsize na, nv;
    uint32_t ad;
    uint8_t *m;
    int i, j, n = 0, r, bad = wr ? 10 : 9;
    begin(o);
    if (!A || !V)
        return finish(o, 8, bad);
    na = (*env)->GetArrayLength(env, A), nv = (*env)->GetArrayLength(env, V);
    a = (*env)->GetLongArrayElements(env, A, NULL), v = (*env)->GetLongArrayElements(env, V, NULL);
    while (n < na && a[n])
        n++;
    r = n > nv ? bad : 0;
    for (i = 0; i < n && !r; i++) {
        ad = (uint32_t) a[i];
        if ((m = at(c, ad, c->optw))) {
            if (!wr)
                v[i] = 0;
            for (j = 0; j < c->optw; j++)
                if (wr)
                    m[j] = (uint8_t) (v[i] >> 8 * j);
                else
                    v[i] |= (jlong) m[j] << 8 * j;
            continue;
        }
        for (j = 0; j < c->nopt && c->oa[j] != ad; j++);
        if (!wr)
            v[i] = j < c->nopt ? c->ov[j] : c->optw == 1 ? 0xFF : 0xFFFFFFFFLL;
        else if (j == 64)
            r = bad;
        else
            c->oa[j] = ad, c->ov[j] = v[i], c->nopt += j == c->nopt;
    }
    (*env)->ReleaseLongArrayElements(env, A, a, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, V, v, wr ? JNI_ABORT : 0);
    say(o, 0, "%s %d option value(s)", wr ? "Write" : "Read", n);
    return finish(o, 8, r);
}

int sim_opread(op_t *o, jlongArray a, jlongArray v)
{
    return ops(o, a, v, 0);
}

int sim_opwrite(op_t *o, jlongArray a, jlongArray v)
{
    return ops(o, a, v, 1);
}
