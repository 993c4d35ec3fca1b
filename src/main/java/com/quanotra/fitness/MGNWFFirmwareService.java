/*
 * Runs two exchanges with a device over GATT: an authorization handshake on the connection control
 * point and a firmware upload on the firmware control point. Device notifications drive each step.
 * The handshake moves INIT, app UUID, device name, app name, then confirm, with each successful
 * response triggering the next write, and results reach the Delegate. For the upload, an
 * MGNWFFirmwareOTAParser is built from a file or stream; when it finishes parsing, the first
 * packet is written, and every later notification writes the next one. setGatt must run first so
 * that the notifications arrive; the connection ID and the current parser are the shared state.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Also acts as the parser's delegate, turning its parse and send events into overall progress and
 * into the first packet write.
 */
public class MGNWFFirmwareService extends MGNGattService implements MGNWFFirmwareOTAParser.Delegate{

    /**
     * Callbacks raised from notification and write handling; progress is an overall 0 to 100
     * value.
     */
    public static interface Delegate{
        void onUpdateFirmwareProgress(int percentage);
        /**
         * errorCode is a confirm result from a CONNECTION_CONFIRM notification or a response code
         * from a failed RESPONSE. Both success values are 1, but failure values overlap: 2 means
         * USER_REJECT as a confirm result and UNKNOWN_OPCODE as a response code.
         */
        void onResponseAuthDevice(boolean ok,int errorCode);
        /**
         * Only ever raised with true, when the write of a SW_RESET command completes.
         */
        void onResponseReset(boolean ok);
  }



    public final static String UUID="a026ee01-0a7d-4ab3-97fa-f1500f9feb8b";
    private static final String TAG="MGLWFFirmwareService";
    private static final String CHARACTER_WAHOO_FW_CTRL_POINT="a026e002-0a7d-4ab3-97fa-f1500f9feb8b";
    private static final String CHARACTER_WAHOO_DEBUG="a026e004-0a7d-4ab3-97fa-f1500f9feb8b";
    private static final String CHARACTER_WAHOO_CONN_CTRL_POINT="a026e009-0a7d-4ab3-97fa-f1500f9feb8b";


    /**
     * Byte 0 of a firmware control point notification; only RESPONSE and PACKET_RESPONSE are
     * handled, and the others are compared against the echoed request opcode in byte 1.
     */
    public static final byte WF_WFCP_OPCODE_NULL=0;
    public static final byte WF_WFCP_OPCODE_RESPONSE = 0X01;
    public static final byte WF_WFCP_OPCODE_PACKET_RESPONSE = 0X02;
    public static final byte WF_WFCP_OPCODE_INIT_DATA_TRANSFER = 0X03;
    public static final byte WF_WFCP_OPCODE_DATA_BLOCK_START = 0X04;
    public static final byte WF_WFCP_OPCODE_DATA_PACKET = 0X05;
    public static final byte WF_WFCP_OPCODE_DATA_BLOCK_END = 0X06;
    public static final byte WF_WFCP_OPCODE_END_TRANSFER = 0X07;
    public static final byte WF_WFCP_OPCODE_REBOOT = 0X08;
    public static final byte WF_WFCP_OPCODE_ABORT_PROCEDURE = 0X09;
    public static final byte WF_WFCP_OPCODE_ENABLE_DEBUG = 0X0A;

    /**
     * Result codes carried in byte 2 of a firmware RESPONSE notification; only SUCCESS and
     * NOT_READY are examined.
     */
    private static final byte WF_WFCP_RESPONSE_RESERVED = 0;
    private static final byte WF_WFCP_RESPONSE_SUCCESS = 0X01;
    private static final byte WF_WFCP_RESPONSE_UNSPECIFIED_ERROR = 0X02;
    private static final byte WF_WFCP_RESPONSE_INIT_DATA_TRANSFER_FAILED = 0X03;
    private static final byte WF_WFCP_RESPONSE_WRONG_STATE = 0X04;
    private static final byte WF_WFCP_RESPONSE_OPCODE_NOT_SUPPORTED = 0X05;
    private static final byte WF_WFCP_RESPONSE_NOT_READY = 0X06;
    private static final byte WF_WFCP_RESPONSE_ENABLE_DEBUG_FAILED = 0X07;

    /**
     * The four portions sum to the total: 10 + 10 + 80 = 100. Parse progress is reported in the 10
     * to 20 band and send progress in the 20 to 100 band.
     */
    private static final int TOTAL_PORTION_OF_UPDATE=100;
    private static final int DOWNLOAD_PORTION_OF_UPDATE=10;
    private static final int PARSE_PORTION_OF_UPDATE=10;
    private static final int SEND_PORTION_OF_UPDATE=80;

    /**
     * A RESPONSE notification on the connection control point is laid out as [opcode, request
     * opcode, result, connection ID].
     */
    private static final byte WF_CONNECTION_CP_OPCODE_NULL = 0;
    private static final byte WF_CONNECTION_CP_OPCODE_RESPONSE = 1;
    private static final byte WF_CONNECTION_CP_OPCODE_CONNECTION_INIT = 2;
    private static final byte WF_CONNECTION_CP_OPCODE_CONNECTION_APP_UUID = 3;
    private static final byte WF_CONNECTION_CP_OPCODE_CONNECTION_DEVICE_NAME = 4;
    private static final byte WF_CONNECTION_CP_OPCODE_CONNECTION_APP_NAME = 5;
    private static final byte WF_CONNECTION_CP_OPCODE_CONNECTION_CONFIRM = 6;
    private static final byte WF_CONNECTION_CP_OPCODE_SHUTDOWN = 7;
    private static final byte WF_CONNECTION_CP_OPCODE_SW_RESET = 8;

    /**
     * A write is at most 20 bytes, so after the opcode and ID bytes a name gets 18 bytes.
     */
    private static final short WF_CONNECTION_CP_MAX_PACKET_SIZE = 20;

    /**
     * Role byte passed through authDevice into the INIT command.
     */
    public static final byte WF_CONNECTION_CP_CONNECTION_ROLE_MASTER = 0x00;
    public static final byte WF_CONNECTION_CP_CONNECTION_ROLE_ADMIN = 0x01;

    public static final byte WF_CONNECTION_CP_RESPONSE_RESERVED = 0;
    public static final byte WF_CONNECTION_CP_RESPONSE_SUCCESS = 1;
    public static final byte WF_CONNECTION_CP_RESPONSE_UNKNOWN_OPCODE = 2;
    public static final byte WF_CONNECTION_CP_RESPONSE_NOT_SUPPORTED = 3;
    public static final byte WF_CONNECTION_CP_RESPONSE_UNSPECIFIED_ERROR = 4;
    public static final byte WF_CONNECTION_CP_RESPONSE_INVALID_CONNECTION_ID = 5;
    public static final byte WF_CONNECTION_CP_RESPONSE_INVALID_UUID_LENGTH = 6;
    public static final byte WF_CONNECTION_CP_RESPONSE_CONNECTION_IN_PROGRESS = 7;

    public static final byte WF_CONNECTION_CP_CONFIRM_RESULT_UNKNOWN = 0;
    public static final byte WF_CONNECTION_CP_CONFIRM_RESULT_SUCCESS = 1;
    public static final byte WF_CONNECTION_CP_CONFIRM_RESULT_USER_REJECT = 2;
    public static final byte WF_CONNECTION_CP_CONFIRM_RESULT_APP_CONNECTED = 3;

    /**
     * Static, so it is shared by all instances. It is set from the INIT response, written as byte
     * 1 of later commands, and responses that carry a different ID are rejected.
     */
    private static byte mConnectionID=0;
    private MGNWFFirmwareService.Delegate mDelegate=null;

    /**
     * Non-null while an image is loaded; sendFirmwareUpdateByte writes nothing while it is null.
     */
    private MGNWFFirmwareOTAParser mOTAParser=null;

    public MGNWFFirmwareService(ArrayList<MGNGattService.Command> cmdSequence){
        super(cmdSequence);
        super.mType=3;
    }

    public void setDelegate(MGNWFFirmwareService.Delegate delegate){
        this.mDelegate=delegate;
    }

    @Override
    public String getUUID() {
        return UUID;
    }

    /**
     * The base class stores the gatt first, then notifications are enabled. Without them the
     * responses that drive both flows never arrive. Debug characteristic notifications reach
     * onCharacteristicChanged, which only logs them as unknown.
     */
    @Override
    public void setGatt(BluetoothGatt gatt) {
        super.setGatt(gatt);
        enableCharacteristicNotification(CHARACTER_WAHOO_FW_CTRL_POINT,true);
        enableCharacteristicNotification(CHARACTER_WAHOO_DEBUG,true);
        enableCharacteristicNotification(CHARACTER_WAHOO_CONN_CTRL_POINT,true);
    }


    /**
     * Routes by UUID string; UUID.toString yields lowercase, matching the lowercase constants.
     * Returns the handler's result, and false for any other characteristic.
     */
    @Override
    public boolean onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        boolean r=false;
        Log.d(TAG,"on Character changed");
        byte[] value=characteristic.getValue();
        String uuid = characteristic.getUuid().toString();
        if(uuid.equals(CHARACTER_WAHOO_FW_CTRL_POINT)){
            r=processFWCtlPtNotificationResponse(value);
        }else if(uuid.equals(CHARACTER_WAHOO_CONN_CTRL_POINT)){
            r=processConnCtlPtNotificationResponse(value);
        }else
            Log.d(TAG,"on Character changed unKnown ? char:"+uuid);
        return r;
    }

    /**
     * Stops with false when the base class rejects the callback. For the firmware control point a
     * failed status is only logged; for the connection control point the written value is checked
     * for a reset acknowledgement.
     */
    @Override
    public boolean onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        if(!super.onCharacteristicWrite(characteristic,status))
            return false;
        String uuid = characteristic.getUuid().toString();
        if(uuid.equals(CHARACTER_WAHOO_FW_CTRL_POINT)){
            if(status!=BluetoothGatt.GATT_SUCCESS)
                Log.e(TAG,"not gat success !!");
        }else if(uuid.equals(CHARACTER_WAHOO_CONN_CTRL_POINT)){
            processConnCtrlPtWriteResponse(status,characteristic.getValue());
        }


        return true;
    }
    /**
     * Paces the upload by the device: each SUCCESS for INIT_DATA_TRANSFER or END_TRANSFER, and
     * each PACKET_RESPONSE, writes exactly one next packet. A NOT_READY answer to a data packet
     * only logs and sends nothing, so the upload waits for another notification. Always returns
     * false.
     */
    private boolean processFWCtlPtNotificationResponse(byte[] value){
        if(value==null){
            Log.e(TAG,"Empty Firmware Control Point response");
        }else{
            // Byte 0 is the notification opcode, byte 1 the echoed request opcode, byte 2 the
            // result.
            switch((int)value[0]){
                case WF_WFCP_OPCODE_RESPONSE:
                    if(value[1]==WF_WFCP_OPCODE_INIT_DATA_TRANSFER){
                        if(value[2]==WF_WFCP_RESPONSE_SUCCESS){
                            sendFirmwareUpdateByte();
                        }
                    }else if(value[1]==WF_WFCP_OPCODE_DATA_PACKET){
                        if(value[2]==WF_WFCP_RESPONSE_NOT_READY){
                            Log.d(TAG,"Not in transfer mode ! Packet not ready!!");
                        }
                    }else if(value[1]==WF_WFCP_OPCODE_END_TRANSFER){
                        if(value[2]==WF_WFCP_RESPONSE_SUCCESS){
                            sendFirmwareUpdateByte();
                        }
                    }else{
                        Log.d(TAG, "unhandle response op ="+(int)value[1]);
                    }
                    break;
                case WF_WFCP_OPCODE_PACKET_RESPONSE:
                    sendFirmwareUpdateByte();
                    break;
                default:
                    Log.d(TAG,"unhandle op ="+(int)value[0]);
                    break;
            }
        }
        return false;
    }

    /**
     * RESPONSE notifications advance or fail the handshake. A CONNECTION_CONFIRM notification is
     * laid out as [opcode, connection ID, result, length]; on a successful result, authorization
     * is reported whether or not the ID matches, and the ID comparison only gates the extra log
     * lines.
     */
    private boolean processConnCtlPtNotificationResponse(byte[] value){
        boolean r=false;
        if(value==null){
            Log.e(TAG,"Empty Connection Control Point response");
        }else {
            switch ((int)value[0]){
                case WF_CONNECTION_CP_OPCODE_RESPONSE:
                    if (value[2] == WF_CONNECTION_CP_RESPONSE_SUCCESS) {
                        r = checkResponseCntIDSendOp(value[3], value[1]);
                    } else {
                        r = checkResponseFail(value[2]);
                    }
                    break;

                case WF_CONNECTION_CP_OPCODE_CONNECTION_CONFIRM:
                    // The length byte is only logged; no data beyond byte 3 is read.
                    int len = value[3];
                    Log.d(TAG, "on Character changed CONNECTION_CONFIRM len=" + len);
                    if (value[2] == WF_CONNECTION_CP_CONFIRM_RESULT_SUCCESS) {
                        if (value[1] == mConnectionID) {
                            Log.d(TAG, "CONNECTION_CONFIRM result is "+ value[2]);
                            Log.d(TAG, "CONNECTION_CONFIRM data len is "+len);
                        }
                        onResponseAuthDevice(true,WF_CONNECTION_CP_CONFIRM_RESULT_SUCCESS);
                        r = true;
                    } else {
                        r = checkConfirmFail(value[2]);
                    }
                    break;
                default:
                    Log.d(TAG, "on Character changed unKnown ? OP:"+ value[0]);
                    break;
            }
        }
        return r;
    }
    /**
     * Logs the reason, passes the raw confirm code to the delegate as a failure and returns false.
     */
    private boolean checkConfirmFail(byte code){
        Log.e(TAG,"checkConfirmFail ");
        switch (code){
            case WF_CONNECTION_CP_CONFIRM_RESULT_USER_REJECT:
                Log.d(TAG,"checkConfirmFail USER_REJECT");
                break;
            case WF_CONNECTION_CP_CONFIRM_RESULT_APP_CONNECTED:
                Log.d(TAG,"checkConfirmFail APP_CONNECTED");
                break;
            default:
                Log.d(TAG,"checkConfirmFail Unknown confirm ? code:"+code);
                break;
        }
        onResponseAuthDevice(false,code);
        return false;
    }
    /**
     * The listed codes need no extra handling; every code, known or not, is reported as an
     * authorization failure. Returns true, unlike checkConfirmFail.
     */
    private boolean checkResponseFail(byte code){
        Log.e(TAG,"checkResponseFail Response:"+code);
        switch (code){
            case WF_CONNECTION_CP_RESPONSE_UNKNOWN_OPCODE:
                break;
            case WF_CONNECTION_CP_RESPONSE_INVALID_CONNECTION_ID:
                break;
            case WF_CONNECTION_CP_RESPONSE_INVALID_UUID_LENGTH:
                break;
            case WF_CONNECTION_CP_RESPONSE_CONNECTION_IN_PROGRESS:
                break;
            default:
                Log.d(TAG,"checkResponseFail Unknown Response Fail ? code:"+code);
                break;
        }
        onResponseAuthDevice(false,code);
        return true;
    }
    /**
     * Handshake state machine: a successful INIT response sends APP_UUID, then DEVICE_NAME,
     * APP_NAME and CONFIRM follow in turn. The CONFIRM response ends the chain, and the outcome
     * arrives in a separate CONNECTION_CONFIRM notification. The INIT response stores its ID
     * without comparison, so any ID is accepted there; later ops must match it. Returns false on a
     * mismatch or an unknown op.
     */
    private boolean checkResponseCntIDSendOp(byte conID,byte op){
        boolean r=true;
        if(op==WF_CONNECTION_CP_OPCODE_CONNECTION_INIT){
            Log.d(TAG,"checkResponseCntIDSendOp CONNECTION_INIT");
            mConnectionID=conID;
            sendOPConnectAppUUID(mConnectionID);
        }else if(conID!=mConnectionID){
            Log.e(TAG,"checkResponseCntIDSendOp con ID no match ! ");
            r=false;
        }else{
            switch (op){
                case WF_CONNECTION_CP_OPCODE_CONNECTION_APP_UUID:
                    Log.d(TAG,"checkResponseCntIDSendOp CONNECTION_APP_UUID");
                    sendOPConnectDeviceName();
                    break;
                case WF_CONNECTION_CP_OPCODE_CONNECTION_DEVICE_NAME:
                    Log.d(TAG,"checkResponseCntIDSendOp CONNECTION_DEVICE_NAME");
                    sendOPConnectAppName();
                    break;
                case WF_CONNECTION_CP_OPCODE_CONNECTION_APP_NAME:
                    Log.d(TAG,"checkResponseCntIDSendOp CONNECTION_APP_NAME");
                    sendOPConnectConfirm();
                    break;
                case WF_CONNECTION_CP_OPCODE_CONNECTION_CONFIRM:
                    Log.d(TAG,"checkResponseCntIDSendOp CONNECTION_CONFIRM");
                    break;
                default:
                    Log.d(TAG,"checkResponseCntIDSendOp unKnown response ? OP:"+ op);
                    r=false;
                    break;
            }
        }
        return r;
    }
    private boolean sendFirmwareUpdateByte(){
        if(mOTAParser!=null){
            // Each call takes the next packet from the parser, so every call advances the upload
            // by one write.
            return writeCharacteristic(CHARACTER_WAHOO_FW_CTRL_POINT,mOTAParser.getNext().sendResult,true);
        }
        return false;
    }
    /**
     * Two-byte command [INIT, role]; its RESPONSE supplies the connection ID.
     */
    private boolean sendOPConnectInit(int role){
        byte cmd[]=new byte[2];
        cmd[0]=WF_CONNECTION_CP_OPCODE_CONNECTION_INIT;
        cmd[1]= (byte) role;
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT,cmd,false);
    }
    private boolean sendOPConnectAppUUID(byte connID){
        // 18 bytes: opcode, connection ID, then the 16 bytes of the app UUID.
        byte cmd[]=new byte[18];
        int idx=0;
        cmd[idx++]=WF_CONNECTION_CP_OPCODE_CONNECTION_APP_UUID;
        cmd[idx++]=connID;
        // UUID.fromString throws IllegalArgumentException if the string is malformed.
        UUID app_uuid= java.util.UUID.fromString(MGNGatt.getInstance().getAppUUID());
        // Both halves of the UUID are written least significant byte first
        long _UUID= app_uuid.getMostSignificantBits();
        for (int i=0; i<8; i++) {
            cmd[idx++] = (byte) (_UUID & 0xff);
            _UUID >>= 8;
        }
        _UUID = app_uuid.getLeastSignificantBits();
        for (int i=0; i<8; i++) {
            cmd[idx++] = (byte) (_UUID & 0xff);
            _UUID >>= 8;
        }
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT,cmd,false);
    }
    private boolean sendOPConnectDeviceName(){
        // The full 20 bytes are always sent. A five-character name fills bytes 2 to 6 and leaves
        // 13 zero bytes; a null name sends 18 zero bytes.
        byte cmd[]=new byte[20];
        int idx=0;
        cmd[idx++]=WF_CONNECTION_CP_OPCODE_CONNECTION_DEVICE_NAME;
        cmd[idx++]=mConnectionID;
        String dev_name= MGNGatt.getInstance().getDevName();
        if(dev_name==null)
            dev_name="";
        int copy_len=dev_name.length();
        if(copy_len > (WF_CONNECTION_CP_MAX_PACKET_SIZE - 2)) {
            // Copy the max we can
            copy_len = (WF_CONNECTION_CP_MAX_PACKET_SIZE - 2);
        }
        System.arraycopy(dev_name.getBytes(),0,cmd,idx,copy_len);
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT,cmd,false);
    }
    private boolean sendOPConnectAppName(){
        // Same layout and truncation as the device name command: 2 header bytes, then up to 18
        // name bytes, zero-padded to 20.
        byte cmd[]=new byte[20];
        int idx=0;
        cmd[idx++]=WF_CONNECTION_CP_OPCODE_CONNECTION_APP_NAME;
        cmd[idx++]=mConnectionID;
        String app_name= MGNGatt.getInstance().getAppName();
        if(app_name==null)
            app_name="";
        int copy_len=app_name.length();
        if(copy_len > (WF_CONNECTION_CP_MAX_PACKET_SIZE - 2)) {
            // Copy the max we can
            copy_len = (WF_CONNECTION_CP_MAX_PACKET_SIZE - 2);
        }
        System.arraycopy(app_name.getBytes(),0,cmd,idx,copy_len);
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT,cmd,false);
    }
    /**
     * The device answers with a RESPONSE, which ends the chain in checkResponseCntIDSendOp, and
     * with a CONNECTION_CONFIRM that carries the result.
     */
    private boolean sendOPConnectConfirm() {
        byte cmd[] = new byte[2];
        cmd[0] = WF_CONNECTION_CP_OPCODE_CONNECTION_CONFIRM;
        cmd[1] = mConnectionID;
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT, cmd, false);
    }
    /**
     * A single byte with no connection ID; its completion is detected on the write callback, not
     * on a notification.
     */
    private boolean sendOPConnectReset() {
        byte cmd[] = new byte[1];
        cmd[0] = WF_CONNECTION_CP_OPCODE_SW_RESET;
        return writeCharacteristic(CHARACTER_WAHOO_CONN_CTRL_POINT, cmd, false);
    }
    /**
     * Drops the result when no delegate is set.
     */
    private void onResponseAuthDevice(boolean ok, int errorCode) {
        if(mDelegate!=null){
            mDelegate.onResponseAuthDevice(ok,errorCode);
        }
    }
    private void onResponseReset(boolean ok) {
        if(mDelegate!=null){
            mDelegate.onResponseReset(ok);
        }
    }
    /**
     * Keyed only on the first byte of the value just written; other commands written here raise
     * nothing.
     */
    private void processConnCtrlPtWriteResponse(int status, byte[] value) {
        if (value[0] == WF_CONNECTION_CP_OPCODE_SW_RESET) {
            onResponseReset(true);
        }
    }


    /**
     * Starts the handshake; the returned value says whether the INIT write was issued, not whether
     * authorization succeeded.
     */
    protected boolean authDevice(int role){return sendOPConnectInit(role);}
    /**
     * Returns a constant; nothing here reads a version from the device.
     */
    protected String getLatestFirmwareVersion(){
        return "0.2.12.c";
    }
    /**
     * Each overload only creates the parser; packets start flowing once the parser calls
     * onOTAParseFinished.
     */
    protected void startFirmwareUpdata(){
        startParse();
    }
    protected void startFirmwareUpdata(String path){
        startParse(path);
    }
    protected void startFirmwareUpdata(InputStream inputStream){
        startParse(inputStream);
    }
    /**
     * Any running parser is terminated first, so a missing file leaves mOTAParser null and no
     * upload in progress.
     */
    protected void startParse(){
        if(mOTAParser!=null){
            terminate();
        }
        File bin = new File("/storage/emulated/0/DCIM/fw.bin");
        if(bin.exists()) {
            mOTAParser = new MGNWFFirmwareOTAParser("/storage/emulated/0/DCIM/fw.bin", this);
        }else{
            Log.e(TAG,"there is no bin file to upgrade !");
        }
    }
    protected void startParse(String path){
        if(mOTAParser!=null){
            terminate();
        }
        File bin = new File(path);
        if(bin.exists()) {
            mOTAParser = new MGNWFFirmwareOTAParser(path, this);
        }else{
            Log.e(TAG,"there is no bin file to upgrade ! path");
        }
    }
    /**
     * A null stream likewise leaves no parser after the earlier one is terminated.
     */
    protected void startParse(InputStream fIn){
        if(mOTAParser!=null){
            terminate();
        }
        if(fIn!=null) {
            mOTAParser = new MGNWFFirmwareOTAParser(fIn, this);
        }else{
            Log.e(TAG,"there is no bin file to upgrade ! inputsteam");
        }
    }
    /**
     * On success reports 20% and writes the first packet, which starts the notification-driven
     * loop. On failure nothing is reported or sent, and errorCode is not used.
     */
    @Override
    public void onOTAParseFinished(boolean ok, int errorCode) {
        if(ok){
            mDelegate.onUpdateFirmwareProgress(DOWNLOAD_PORTION_OF_UPDATE+PARSE_PORTION_OF_UPDATE);
            sendFirmwareUpdateByte();
        }
    }

    @Override
    public void onOTAParseStart() {
        mDelegate.onUpdateFirmwareProgress(0);
    }

    /**
     * Maps parser percent 0 to 100 into the 10 to 20 band; multiplying before the integer division
     * keeps precision, so prt 50 gives 10*50/100+10 = 15.
     */
    @Override
    public void onOTAParseParsing(int prt) {
        mDelegate.onUpdateFirmwareProgress(PARSE_PORTION_OF_UPDATE*prt/100+DOWNLOAD_PORTION_OF_UPDATE);
    }

    /**
     * Maps send percent into the 20 to 100 band: prt 25 gives 80*25/100+20 = 40, and prt 100 gives
     * 100.
     */
    @Override
    public void onOTASending(int prt) {
        mDelegate.onUpdateFirmwareProgress(SEND_PORTION_OF_UPDATE*prt/100+(DOWNLOAD_PORTION_OF_UPDATE+PARSE_PORTION_OF_UPDATE)
        );
    }

    /**
     * After the parser is dropped, later firmware notifications write nothing.
     */
    @Override
    public void terminate() {

        if(mOTAParser!=null){
            mOTAParser.terminate();
        }
        mOTAParser=null;
    }
}
