// Stand-in for com.xinguodu.ddiinterface.Ddi, the JNI entry of the terminal hardware driver (the
// native "DDI" library: magnetic stripe, contact and contactless card readers, key store and PIN
// entry, serial ports, print head), which is not available here. It behaves as a terminal with
// every unit present and no card inserted, swiped or tapped: opening, closing and setting up
// answer 0 (ok); card commands answer NO_CARD; status polls report no card, no swipe, no key;
// key store and cipher calls answer 0 and leave their output buffers as given, no DUKPT key is
// loaded and there is no national cipher chip (thk88); the serial ports take every byte written
// and have nothing to read; random numbers come from SecureRandom.
// The print head (ddi_prn_*) records what it is given: each job is written as a PBM image
// (receipt-N.pbm, 1 bit a dot) and a line in printhead.log, in the folder named by the system
// property "ddi.printhead.dir" (default: <java.io.tmpdir>/ddi-printhead).

package com.xinguodu.ddiinterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrComAttr;
import com.xinguodu.ddiinterface.struct.StrHkey;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrMfAuth;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;
import com.xinguodu.ddiinterface.struct.StrPiccBInfo;
import com.xinguodu.ddiinterface.struct.StrRfIdcApdu;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

/**
 * Answers every driver call with a fixed code instead of reaching hardware: 0 for success, NO_CARD
 * for card commands, -1 from ddi_dukpt_getksn, ddi_mag_read and ddi_thk88_read_version, and -3
 * from ddi_pin_input_press. Output arrays stay as given, except in the two random-number calls,
 * which fill the whole array passed in; ddi_security_rand ignores its length argument. Only the
 * print-head methods keep state: printGray, set by ddi_prn_set_gray and written into each job's
 * log line, and printJobs, which numbers the image files and is raised only inside the
 * synchronized ddi_prn_print_dots. Each print or feed call ends by appending one log line, and
 * that append's 0 or -1 becomes the call's answer.
 */
public class Ddi {
    /** Answer of a card command when no card is in the field or slot. */
    public static final int NO_CARD = -1;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static int printGray;
    private static int printJobs;

    public static int ddi_auk_data_process(byte p1, byte p2, byte p3, int p4, byte p5, byte[] p6, byte[] p7, int p8, byte[] p9) {
        return 0;
    }

    public static int ddi_com_clear(int p1) {
        return 0;
    }

    public static int ddi_com_close(int p1) {
        return 0;
    }

    public static int ddi_com_open(int p1, StrComAttr p2) {
        return 0;
    }

    public static int ddi_com_read(int p1, byte[] p2, int p3) {
        return 0;
    }

    public static int ddi_com_write(int p1, byte[] p2, int p3) {
        return p3;
    }

    public static int ddi_ddi_sys_init() {
        return 0;
    }

    public static int ddi_dukpt_add_ksncnt(byte p1, int p2, byte p3) {
        return 0;
    }

    public static int ddi_dukpt_close() {
        return 0;
    }

    public static int ddi_dukpt_encrypt(byte p1, int p2, byte p3, byte[] p4, int p5, byte[] p6, int p7, byte[] p8) {
        return 0;
    }

    public static int ddi_dukpt_get_mac(byte p1, int p2, int p3, int p4, byte[] p5, int p6, byte[] p7) {
        return 0;
    }

    public static int ddi_dukpt_get_pin(byte p1, int p2, int p3, byte[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_dukpt_getksn(byte p1, int p2, int[] p3, byte[] p4) {
        return -1;
    }

    public static int ddi_dukpt_inject(byte p1, byte p2, int p3, byte[] p4, byte p5, byte[] p6, byte p7) {
        return 0;
    }

    public static int ddi_dukpt_open() {
        return 0;
    }

    public static int ddi_enter_pinMode(int p1, int[] p2) {
        return 0;
    }

    public static int ddi_exit_pinMode() {
        return 0;
    }

    public static int ddi_iccpsam_close(int p1) {
        return 0;
    }

    public static int ddi_iccpsam_exchange_apdu(int p1, byte[] p2, int p3, byte[] p4, int[] p5, int p6) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_get_status(int p1) {
        return 0;
    }

    public static int ddi_iccpsam_ioctl_AT24CXX_read(StrAT24CXX p1, byte[] p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT24CXX_write(StrAT24CXX p1, byte[] p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_read(StrAT88CXX p1, byte[] p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_readec(StrAT88CXXReadEc p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_reset(byte p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_updatesc(StrAT88CXXVerify p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_verify(StrAT88CXXVerify p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_AT88SCXX_write(StrAT88CXX p1, byte[] p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_erase(StrIs23sc1604 p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_read(StrIs23sc1604 p1, byte[] p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_readec(StrIs23sc1604ReadRc p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_reset() {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_updatesc(StrIs23sc1604Verify p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_verify(StrIs23sc1604Verify p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_IS23SC1604_write(StrIs23sc1604 p1, byte[] p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_etud(byte p1, byte p2) {
        return 0;
    }

    public static int ddi_iccpsam_ioctl_memory_poweroff() {
        return 0;
    }

    public static int ddi_iccpsam_ioctl_sle4428_read(StrSle4428 p1, byte[] p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4428_readec(int[] p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4428_reset() {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4428_updatesc(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4428_verify(byte[] p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4428_write(StrSle4428 p1, byte[] p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_read(StrSle4442 p1, byte[] p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_readec(int[] p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_reset() {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_updatesc(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_verify(byte[] p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_ioctl_sle4442_write(StrSle4442 p1, byte[] p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_iccpsam_open(int p1) {
        return 0;
    }

    public static int ddi_iccpsam_poweroff(int p1) {
        return 0;
    }

    public static int ddi_iccpsam_poweron(int p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_innerkey_account_encrypt(int p1, byte p2, int p3, byte[] p4, int p5, byte[] p6, byte[] p7) {
        return 0;
    }

    public static int ddi_innerkey_close() {
        return 0;
    }

    public static int ddi_innerkey_decrypt(int p1, int p2, int p3, byte[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_innerkey_delete_key(int p1, int p2) {
        return 0;
    }

    public static int ddi_innerkey_des_decrypt(int p1, int p2, int p3, int p4, byte[] p5, byte[] p6, int p7, byte[] p8) {
        return 0;
    }

    public static int ddi_innerkey_des_encrypt(int p1, int p2, int p3, byte[] p4, byte[] p5, int p6, byte[] p7) {
        return 0;
    }

    public static int ddi_innerkey_encrypt(int p1, int p2, int p3, byte[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_innerkey_get_pinblock_encrypt(byte p1, int p2, byte p3, byte[] p4, int p5, byte[] p6, int[] p7, byte[] p8) {
        return 0;
    }

    public static int ddi_innerkey_inject(int p1, int p2, byte[] p3) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_for_java(int p1, int p2, byte[] p3, int[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_hkey_decrypt(StrHkey p1) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_hkey_encrypt(StrHkey p1) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_identity_card(StrRfIdcApdu p1, StrRfIdcApdu p2) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_key_check(int p1, int p2) {
        return 0;
    }

    public static int ddi_innerkey_ioctl_tkey_inject(int p1, int p2) {
        return 0;
    }

    public static int ddi_innerkey_nes_sm4_decrypt(int p1, int p2, int p3, byte p4, byte[] p5, byte[] p6, int p7, byte[] p8, int[] p9) {
        return 0;
    }

    public static int ddi_innerkey_nes_sm4_encrypt(int p1, int p2, byte p3, byte[] p4, byte[] p5, int p6, byte[] p7, int[] p8) {
        return 0;
    }

    public static int ddi_innerkey_open() {
        return 0;
    }

    public static int ddi_innerkey_update_mk(byte p1, int p2, byte[] p3, int p4) {
        return 0;
    }

    public static int ddi_innerkey_update_mk_cipher(byte p1, byte p2, byte p3, byte p4, byte[] p5, byte[] p6, int p7, byte p8, byte[] p9) {
        return 0;
    }

    public static int ddi_innerkey_update_wk(byte p1, int p2, int p3, byte p4, byte[] p5, byte[] p6, int p7, byte[] p8, int p9) {
        return 0;
    }

    public static int ddi_key_clear() {
        return 0;
    }

    public static int ddi_key_close() {
        return 0;
    }

    public static int ddi_key_open() {
        return 0;
    }

    public static int ddi_key_read(int[] p1) {
        return 0;
    }

    public static int ddi_mag_clear() {
        return 0;
    }

    public static int ddi_mag_close() {
        return 0;
    }

    public static int ddi_mag_ioctl_for_java(int p1, int p2, byte[] p3, int[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_mag_open() {
        return 0;
    }

    public static int ddi_mag_read(byte[] p1, byte[] p2, byte[] p3) {
        return -1;
    }

    public static int ddi_pin_getPinRandom(byte[] p1) {
        RANDOM.nextBytes(p1);
        return 0;
    }

    public static int ddi_pin_getonlinepinblock(int p1, int p2, int p3, byte[] p4, byte[] p5) {
        return 0;
    }

    public static int ddi_pin_input(int p1, int p2, int p3, int p4) {
        return 0;
    }

    public static int ddi_pin_input_cancel() {
        return 0;
    }

    public static int ddi_pin_input_press(byte[] p1) {
        return -3;
    }

    public static int ddi_pin_set_clear_mode(int p1) {
        return 0;
    }

    public static int ddi_pin_set_random_mode(int p1) {
        return 0;
    }

    public static int ddi_pinpad_closedevice(int p1, int[] p2) {
        return 0;
    }

    public static int ddi_pinpad_deal_cmd(int p1, int p2, int p3, int p4, byte[] p5, int[] p6, byte[] p7) {
        return 0;
    }

    public static int ddi_pinpad_loadmkdata(int p1, int p2, byte p3, int p4, int p5, int p6, int p7, byte[] p8) {
        return 0;
    }

    public static int ddi_pinpad_opendevice(int p1, int[] p2) {
        return 0;
    }

    public static int ddi_rf_activate() {
        return NO_CARD;
    }

    public static int ddi_rf_close() {
        return 0;
    }

    public static int ddi_rf_desfire_abort_transaction() {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_authenticate(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_authenticate_aes(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_authenticate_iso(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_authenticate_rndAB(byte p1, byte p2, byte[] p3, int p4, byte[] p5, int[] p6) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_authenticate_rndB(byte p1, byte p2, byte[] p3, int[] p4) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_change_app_key(byte p1, byte p2, byte[] p3, byte[] p4, byte p5) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_change_filesettings(byte p1, byte p2, byte p3, byte p4, byte p5, byte p6) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_change_key_settings(byte p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_change_picc_masterkey(byte p1, byte[] p2, byte p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_clear_recordfile(byte p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_commit_transaction() {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_application(byte[] p1, byte p2, byte p3, byte p4, byte p5, byte p6, byte[] p7, byte p8, byte[] p9, byte p10) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_backup_datafile(byte p1, byte p2, byte[] p3, byte p4, byte p5, byte p6, byte p7, byte p8, int p9) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_cyclic_recordfile(byte p1, byte p2, byte[] p3, byte p4, byte p5, byte p6, byte p7, byte p8, int p9, int p10, byte p11, int p12) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_linear_recordfile(byte p1, byte p2, byte[] p3, byte p4, byte p5, byte p6, byte p7, byte p8, int p9, int p10, byte p11, int p12) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_std_datafile(byte p1, byte p2, byte[] p3, byte p4, byte p5, byte p6, byte p7, byte p8, int p9) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_create_valuefile(byte p1, byte p2, byte p3, byte p4, byte p5, byte p6, int p7, int p8, int p9, byte p10) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_credit(byte p1, byte p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_debit(byte p1, byte p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_delete_application(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_delete_file(byte p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_format_picc() {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_free_memory(int[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_application_ids(byte[] p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_card_uid(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_dfnames(byte[] p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_fid(byte[] p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_filesetting(byte p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, byte[] p7, int[] p8, int[] p9, int[] p10, int[] p11, byte[] p12, int[] p13, int[] p14, int[] p15) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_key_settings(byte[] p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_key_version(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_value(byte p1, byte p2, int[] p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_get_version(byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, byte[] p7, byte[] p8, byte[] p9, byte[] p10, byte[] p11, byte[] p12, byte[] p13, byte[] p14, byte[] p15, byte[] p16, byte[] p17, byte[] p18) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_limited_credit(byte p1, byte p2, int p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_read_data(byte p1, byte p2, int p3, int p4, int[] p5, byte[] p6) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_read_records(byte p1, byte p2, int p3, int p4, int p5, int[] p6, byte[] p7) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_select_application(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_set_configuration(byte p1, byte p2, byte[] p3) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_write_data(byte p1, byte p2, int p3, int p4, byte[] p5) {
        return NO_CARD;
    }

    public static int ddi_rf_desfire_write_record(byte p1, byte p2, int p3, int p4, byte[] p5) {
        return NO_CARD;
    }

    public static int ddi_rf_exchange_apdu(byte[] p1, int p2, byte[] p3, int[] p4, int p5) {
        return NO_CARD;
    }

    public static int ddi_rf_get_status() {
        return 0;
    }

    public static int ddi_rf_ioctl_Mf_Auth(StrMfAuth p1) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_Sak(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_Uid(byte[] p1) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_baclupValue(byte p1, byte p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_decValue(byte p1, int p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_for_java(int p1, int p2, byte[] p3, int[] p4, byte[] p5) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_incValue(byte p1, int p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccAInfo p1) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_picc_info(StrPiccBInfo p1) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_readRaw(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_readValue(byte p1, int[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_writeRaw(byte p1, byte[] p2) {
        return NO_CARD;
    }

    public static int ddi_rf_ioctl_writeValue(byte p1, int p2) {
        return NO_CARD;
    }

    public static int ddi_rf_iotrl_felica_set_reqcode(byte p1) {
        return 0;
    }

    public static int ddi_rf_iotrl_felica_set_syscode(byte[] p1) {
        return 0;
    }

    public static int ddi_rf_open() {
        return 0;
    }

    public static int ddi_rf_poweroff() {
        return 0;
    }

    public static int ddi_rf_poweron(int p1) {
        return NO_CARD;
    }

    public static int ddi_rf_remove() {
        return 0;
    }

    public static int ddi_security_rand(int p1, byte[] p2) {
        RANDOM.nextBytes(p2);
        return 0;
    }

    public static int ddi_sys_read_dsn(byte[] p1) {
        return 0;
    }

    public static int ddi_sys_set_timeout(int p1) {
        return 0;
    }

    public static int ddi_thk88_read_version(byte[] p1, int p2) {
        return -1;
    }

    public static int ddi_write_custom_beep_volum(int p1, int p2) {
        return 0;
    }

    /** Print head state: 0 ready (1 paper out, 2 too hot, 3 busy never happen here). */
    public static int ddi_prn_get_status() {
        return 0;
    }

    /** Density of the following jobs. */
    public static int ddi_prn_set_gray(int level) {
        printGray = level;
        return 0;
    }

    /**
     * Prints height dot rows of width dots: (width + 7) / 8 bytes a row, first dot in the high bit,
     * 1 = dark.
     */
    public static synchronized int ddi_prn_print_dots(byte[] dots, int width, int height) {
        File dir = printHeadDir();
        File image = new File(dir, "receipt-" + (++printJobs) + ".pbm");
        try (OutputStream out = new FileOutputStream(image)) {
            out.write(("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
            // Writes exactly (width + 7) / 8 * height bytes, the row stride that the P4 header
            // declares, so a row of 384 dots takes 48 bytes and 100 rows take 4800; any bytes past
            // that in dots are not written.
            out.write(dots, 0, (width + 7) / 8 * height);
        } catch (IOException e) {
            return -1;
        }
        // The answer comes from log, not from the image write, so a job whose image file was
        // written still answers -1 when appending to printhead.log fails.
        return log("job " + printJobs + ": " + width + "x" + height + " dots, gray " + printGray + ", " + image.getName());
    }

    /** Feeds the paper by the given dot rows. */
    public static synchronized int ddi_prn_feed(int dotLines) {
        return log("feed " + dotLines + " dot lines");
    }

    private static File printHeadDir() {
        File dir = new File(System.getProperty("ddi.printhead.dir",
                new File(System.getProperty("java.io.tmpdir"), "ddi-printhead").getPath()));
        dir.mkdirs();
        return dir;
    }

    private static int log(String line) {
        try (OutputStream out = new FileOutputStream(new File(printHeadDir(), "printhead.log"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
