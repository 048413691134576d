/* Entry points that the DFU and WCH ISP stand-ins share, included by dfu.c and wchisp.c once they
   have defined F(ret, name) for their class and BOOT_TARGET, their simulated chip. */

F(jint, cErase)(JNIEnv *e, jclass k, jint fd)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_erase(&o, 0);
}

F(void, cFlags)(JNIEnv *e, jclass k, jint flags)
{
    sim_flags = flags;
}

F(jint, cGetMCUInfo)(JNIEnv *e, jclass k, jint fd, jobject mcu)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_info(&o, mcu);
}

F(jint, cOpRead)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_opread(&o, addrs, values);
}

F(jint, cOpWrite)(JNIEnv *e, jclass k, jint fd, jlongArray addrs, jlongArray values, jint count)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_opwrite(&o, addrs, values);
}

F(jint, cRead)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_read(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cVerify)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_verify(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}

F(jint, cWrite)(JNIEnv *e, jclass k, jint fd, jint ffd, jint addr, jint size, jint mode)
{
    op_t o = OP(&BOOT_TARGET, -1);
    return sim_write(&o, ffd, (uint32_t) addr, (uint32_t) size, mode);
}
