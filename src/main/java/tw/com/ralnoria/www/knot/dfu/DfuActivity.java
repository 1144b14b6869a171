/*
 * Drives a firmware update as a chain of callbacks. FreebeeManager reports the linked watch
 * (deviceReady), the reply to the DFU command (readApi) and the result of the bootloader scan
 * (getDevice or noDevice). dfuCallback then steps through the GATT exchange, each write started
 * from the completion or notification of an earlier one. The image bytes and the count already
 * sent live in image and sent, which sendNextPacket and the callbacks share. View changes are
 * posted to the main-looper handler, and the screen ends in either the failed or the done
 * runnable.
 */
package tw.com.ralnoria.www.knot.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import tw.com.ralnoria.www.knot.R;
import tw.com.ralnoria.www.knot.activities.EditTimeActivityImp;
import tw.com.ralnoria.www.knot.manager.FreebeeManager;
import tw.com.ralnoria.www.knot.utilities.MyDBHelper;

/**
 * Firmware update of the registered watch. The DFU command goes out over the command service; the
 * watch then restarts in its bootloader (FAC-DFU…), which the DFU scan finds. The image in
 * res/raw is sent to its DFU service by the legacy DFU procedure: start with the image size, the
 * image in packets, validate, activate and reset. The hands are then calibrated again.
 */
public class DfuActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Bytes per packet write: a 45-byte image goes out as 20, 20 and 5.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * Control point opcodes. OP_RESPONSE marks a notification that answers one of the others.
     */
    private static final byte OP_START = 1, OP_RECEIVE = 3, OP_VALIDATE = 4, OP_ACTIVATE = 5, OP_RESPONSE = 0x10;
    /**
     * APPLICATION is the image type sent with OP_START, and SUCCESS is the status byte a response
     * must carry for the update to go on.
     */
    private static final byte APPLICATION = 4, SUCCESS = 1;
    /**
     * How long the DFU scan looks for the bootloader before the update is given up.
     */
    private static final int SCAN_TIMEOUT = 10000;

    TextView textViewDes;
    ProgressBar progressBar;
    FreebeeManager freebeeManager;
    BluetoothGatt dfuGatt;
    BluetoothGattCharacteristic controlPoint, packet;
    byte[] image;
    /**
     * Bytes of the image already written to the packet characteristic. It is also the progress
     * value, since the bar's maximum is image.length.
     */
    int sent = 0;
    /**
     * Uses the main looper, so runnables posted from GATT callbacks can change views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        textViewDes = (TextView) findViewById(R.id.textViewDes);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        findViewById(R.id.imageViewBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Typeface typeface = Typeface.createFromAsset(getAssets(), "avenirltstd_book.otf");
        ((TextView) findViewById(R.id.textViewTitle)).setTypeface(typeface);
        textViewDes.setTypeface(typeface);

        // Read up front so that the bar's maximum is the image size in bytes.
        image = readImage();
        progressBar.setMax(image.length);

        // The watch's address: USERID gives the user row, whose userDeviceId is the device row.
        MyDBHelper helper = new MyDBHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Assumes a registered user: USERID is read as 0 when it is missing, and both rows must
        // exist for getString to return an address.
        Cursor user = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + getSharedPreferences("SPECTRE", MODE_PRIVATE).getLong("USERID", 0)});
        user.moveToFirst();
        Cursor device = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{user.getString(0)});
        device.moveToFirst();
        String deviceMac = device.getString(0);
        // Both cursors are read before any of them is closed. The database and the helper are then
        // closed, since only the address is kept.
        user.close();
        device.close();
        db.close();
        helper.close();

        // Setting this screen as the callback routes deviceReady, readApi, getDevice and noDevice
        // here. retrieveDevice then starts the link to the watch.
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        freebeeManager.retrieveDevice(deviceMac);
    }

    private byte[] readImage() {
        try (InputStream in = getResources().openRawResource(R.raw.knot_firmware)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB at a time until read reports no more bytes. The stream is closed by
            // try-with-resources.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A missing or unreadable image stops the screen in onCreate, because the update
            // cannot go on without it.
            throw new IllegalStateException("firmware image missing", e);
        }
    }

    @Override
    public void deviceReady() {
        // Sent once the ordinary link is ready. The reply is handled in readApi.
        freebeeManager.writeApi(FreebeeManager.api_set_dfu, FreebeeManager.hexStringToByteArray("A402005A"));
    }

    @Override
    public void readApi(int api, byte[] value) {
        if (api == FreebeeManager.api_set_dfu) {
            // The watch restarts in its bootloader, which advertises under a FAC-DFU name.
            freebeeManager.disconnectDevice();
            // The timeout is posted only after the scan starts. getDevice removes it, and
            // scanTimeout stops the scan itself before reporting failure.
            freebeeManager.startDFUScan();
            handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        }
    }

    @Override
    public void getDevice(BluetoothDevice device) {
        // Cancelling the timeout first keeps failed from running after the bootloader has been
        // found.
        handler.removeCallbacks(scanTimeout);
        freebeeManager.stopDFUScan();
        Log.i("DfuActivity", "bootloader " + device.getAddress());
        // autoConnect is false, so this asks for a direct connection. All further steps arrive
        // through dfuCallback.
        dfuGatt = device.connectGatt(this, false, dfuCallback);
    }

    @Override
    public void noDevice() {
        // Posted to the main-looper handler because failed changes views.
        handler.post(failed);
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            freebeeManager.stopDFUScan();
            failed.run();
        }
    };

    /**
     * Shared end state for a missing bootloader, a scan timeout and any response whose status is
     * not SUCCESS.
     */
    private final Runnable failed = new Runnable() {
        @Override
        public void run() {
            textViewDes.setText(R.string.dfu_failed);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Each write in this flow is started from the callback of an earlier step.
     */
    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        dfuGatt.writeCharacteristic(characteristic);
    }

    private void sendNextPacket() {
        // Takes at most PACKET_SIZE bytes starting at sent. With a 45-byte image, the third call
        // copies bytes 40 to 45 (5 bytes), and sent reaches 45.
        byte[] chunk = Arrays.copyOfRange(image, sent, Math.min(sent + PACKET_SIZE, image.length));
        sent += chunk.length;
        // The progress update is posted because this runs from GATT callbacks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(sent);
            }
        });
        write(packet, chunk);
    }

    private final BluetoothGattCallback dfuCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Takes the control point (DFUChar3) and the packet (DFUChar2) characteristics from
            // the DFU service; every later step needs both.
            BluetoothGattService service = gatt.getService(FreebeeManager.DFUService_UUID);
            controlPoint = service.getCharacteristic(FreebeeManager.DFUChar3_UUID);
            packet = service.getCharacteristic(FreebeeManager.DFUChar2_UUID);
            // Turning on notifications needs both the local flag and the descriptor write. The
            // descriptor's completion starts the procedure in onDescriptorWrite.
            gatt.setCharacteristicNotification(controlPoint, true);
            BluetoothGattDescriptor descriptor = controlPoint.getDescriptor(FreebeeManager.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // APPLICATION tells the bootloader that only an application image follows, which
            // matches the size packet written next.
            write(controlPoint, new byte[]{OP_START, APPLICATION});
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Packet writes are told apart by identity. After the size packet, sent is still 0, so
            // nothing follows until the watch answers OP_START. After the last chunk, sent equals
            // image.length, so the loop stops.
            if (characteristic == packet) {
                if (sent > 0 && sent < image.length) {
                    sendNextPacket();
                }
                return;
            }
            // For control point writes, the first byte of the written value shows which step just
            // went out.
            byte opCode = characteristic.getValue()[0];
            if (opCode == OP_START) {
                // Image sizes: soft device, bootloader, then application, each 4 bytes little-endian.
                byte[] sizes = new byte[12];
                // Only the application slot is filled, lowest byte first. A 74565-byte image
                // (0x012345) gives 45 23 01 00 at indices 8 to 11, and the other slots stay zero.
                for (int i = 0; i < 4; i++) {
                    sizes[8 + i] = (byte) (image.length >> (8 * i));
                }
                write(packet, sizes);
            } else if (opCode == OP_RECEIVE) {
                // The first packet goes out once OP_RECEIVE has been written. The rest follow from
                // the packet write completions above.
                sendNextPacket();
            } else if (opCode == OP_ACTIVATE) {
                // The connection is closed before done opens the calibration screen.
                gatt.close();
                handler.post(done);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A response is OP_RESPONSE, then the answered opcode, then a status. Shorter or other
            // notifications are ignored.
            if (value.length < 3 || value[0] != OP_RESPONSE) {
                return;
            }
            // Any status other than SUCCESS ends the update, whichever step it answers.
            if (value[2] != SUCCESS) {
                gatt.close();
                handler.post(failed);
            } else if (value[1] == OP_START) {
                write(controlPoint, new byte[]{OP_RECEIVE});
            } else if (value[1] == OP_RECEIVE) {
                write(controlPoint, new byte[]{OP_VALIDATE});
            } else if (value[1] == OP_VALIDATE) {
                write(controlPoint, new byte[]{OP_ACTIVATE});
            }
        }
    };

    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            textViewDes.setText(R.string.dfu_done);
            // The calibration screen is opened with fromDFU set to true. finish removes this
            // screen from the back stack.
            Intent intent = new Intent(DfuActivity.this, EditTimeActivityImp.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromDFU", true);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    };
}
