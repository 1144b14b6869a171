package tw.com.ralnoria.www.knot.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Stand-in for a Knot watch, a Bluetooth LE device that can't run here. It plays the device side
 * of Robolectric's Bluetooth shadows: it advertises to the app's LE scans, accepts the app's GATT
 * connections, keeps every command it is told and answers each write with one notification, from
 * its own state (battery, version, suspend mode). Asked to, it sends the phone-finder notice, and
 * after the DFU command it plays the bootloader that takes a firmware image.
 */
public class KnotWatch {
    static final UUID COMMAND_SERVICE = UUID.fromString("79050001-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID COMMAND_WRITE = UUID.fromString("79050002-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID COMMAND_NOTIFY = UUID.fromString("79050003-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID ALERT_SERVICE = UUID.fromString("79052200-b5ce-4e99-a40f-4b1e122d00d0");
    static final UUID ALERT = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Flags, then the manufacturer record 01 FF 01 that the app checks.
     */
    static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x04, (byte) 0xFF, 0x01, (byte) 0xFF, 0x01};

    public final BluetoothDevice device;
    public boolean switchedOn = true;
    public boolean inRange = true;
    public int battery = 80;
    public String version = "KNOT-A06A";
    public boolean suspended = false;
    /**
     * Every command written to the watch, as upper-case hex, in order.
     */
    public final List<String> received = new ArrayList<>();

    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> links = new ArrayList<>();
    private final Set<BluetoothGattCharacteristic> subscribed = new HashSet<>();
    private boolean bootloader = false;
    private int imageSize = -1;
    private ByteArrayOutputStream image;

    public KnotWatch(String address) {
        name = "KNOT-" + address.substring(address.length() - 5).replace(":", "");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadow().setName(name);
        shadow().setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                // connectGatt has not returned yet: the link comes up afterwards.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(gatt);
                    }
                });
            }
        });
        main.post(advertising);
    }

    private ShadowBluetoothDevice shadow() {
        return extract(device);
    }

    private boolean reachable() {
        return switchedOn && inRange;
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (reachable()) {
                ShadowBluetoothAdapter adapter = extract(BluetoothAdapter.getDefaultAdapter());
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
                    callback.onLeScan(device, -60, ADVERTISEMENT);
                }
            }
            main.postDelayed(this, 500);
        }
    };

    /**
     * The last command received that starts with the given hex prefix, or null.
     */
    public String last(String prefix) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).startsWith(prefix)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * The wearer asks the watch to ring the phone: the notice goes to every app link that
     * listens on the alert characteristic.
     */
    public void findPhone() {
        for (BluetoothGattCharacteristic characteristic : new ArrayList<>(subscribed)) {
            if (characteristic.getUuid().equals(ALERT)) {
                notify(characteristic, new byte[]{(byte) 0xCA, 0x03, 0x03, 0x03, 0x5A});
            }
        }
    }

    /**
     * The wearer restarts the watch: every link drops, and the app may connect again.
     */
    public void reboot() {
        restart(false);
    }

    private void connect(BluetoothGatt gatt) {
        if (!reachable()) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = extract(gatt);
        if (bootloader) {
            BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dfu.addCharacteristic(characteristic(shadowGatt, DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            dfu.addCharacteristic(characteristic(shadowGatt, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            shadowGatt.addDiscoverableService(dfu);
        } else {
            BluetoothGattService command = new BluetoothGattService(COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command.addCharacteristic(characteristic(shadowGatt, COMMAND_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
            command.addCharacteristic(characteristic(shadowGatt, COMMAND_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            BluetoothGattService alert = new BluetoothGattService(ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            alert.addCharacteristic(characteristic(shadowGatt, ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            shadowGatt.addDiscoverableService(command);
            shadowGatt.addDiscoverableService(alert);
        }
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback()));
        links.add(gatt);
        shadowGatt.notifyConnection(device.getAddress());
    }

    private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt gatt, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            gatt.allowCharacteristicNotification(characteristic);
        }
        return characteristic;
    }

    /**
     * Sends a notification on the characteristic, after the current call returns, when the app
     * has enabled it.
     */
    private void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGatt gatt : new ArrayList<>(links)) {
                    ShadowBluetoothGatt shadowGatt = extract(gatt);
                    if (shadowGatt.isConnected() && !shadowGatt.isClosed() && subscribed.contains(characteristic)
                            && gatt.getServices().contains(characteristic.getService()) && reachable()) {
                        characteristic.setValue(value);
                        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic);
                    }
                }
            }
        });
    }

    /**
     * Drops every open link, as a restart does.
     */
    private void restart(final boolean intoBootloader) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGatt gatt : new ArrayList<>(links)) {
                    ShadowBluetoothGatt shadowGatt = extract(gatt);
                    if (shadowGatt.isConnected()) {
                        shadowGatt.notifyDisconnection(device.getAddress());
                    }
                }
                links.clear();
                subscribed.clear();
                bootloader = intoBootloader;
                shadow().setName(intoBootloader ? name.replace("KNOT", "FAC-DFU") : name);
            }
        });
    }

    private void onCommand(BluetoothGattCharacteristic written, byte[] value) {
        BluetoothGattCharacteristic reply = written.getUuid().equals(COMMAND_WRITE)
                ? written.getService().getCharacteristic(COMMAND_NOTIFY) : written;
        received.add(hex(value));
        switch (value[0] & 0xFF) {
            case 0x42:
                notify(reply, new byte[]{0x42, 0x03, 0x01, (byte) battery, 0x5A});
                break;
            case 0xBB:
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                byte[] frame = new byte[text.length + 4];
                frame[0] = (byte) 0xBB;
                frame[1] = (byte) text.length;
                System.arraycopy(text, 0, frame, 2, text.length);
                frame[frame.length - 1] = 0x5A;
                notify(reply, frame);
                break;
            case 0xC5:
                notify(reply, suspended ? new byte[]{(byte) 0xC5, 0x03, 0x01, (byte) 0xC9, 0x5A}
                        : new byte[]{(byte) 0xC5, 0x03, 0x00, (byte) 0xC8, 0x5A});
                break;
            default:
                notify(reply, new byte[]{value[0], 0x02, 0x00, 0x5A});
                if ((value[0] & 0xFF) == 0xA4) {
                    restart(true);
                }
        }
    }

    /**
     * The bootloader's side of the legacy DFU procedure.
     */
    private void onDfu(BluetoothGattCharacteristic written, byte[] value) {
        BluetoothGattCharacteristic controlPoint = written.getService().getCharacteristic(DFU_CONTROL_POINT);
        if (written.getUuid().equals(DFU_PACKET)) {
            if (image != null) {
                image.write(value, 0, value.length);
                if (image.size() == imageSize) {
                    notify(controlPoint, new byte[]{0x10, 0x03, 0x01});
                }
            } else if (imageSize == 0 && value.length == 12) {
                // In the legacy DFU procedure this 12-byte packet carries three little-endian
                // sizes: soft device, bootloader and application. Only the application size in
                // bytes 8 to 11 is kept, and the other two count for nothing, unlike on a real
                // bootloader.
                imageSize = (value[8] & 0xFF) | (value[9] & 0xFF) << 8 | (value[10] & 0xFF) << 16 | (value[11] & 0xFF) << 24;
                notify(controlPoint, new byte[]{0x10, 0x01, 0x01});
            }
            return;
        }
        // Only op codes 1, 3, 4 and 5 act here; a real legacy bootloader also takes the init
        // packet (op code 2) and, when asked with op code 8, sends packet receipt notifications
        // (0x11), which this watch never sends.
        switch (value[0]) {
            case 0x01:
                imageSize = 0;
                image = null;
                break;
            case 0x03:
                image = new ByteArrayOutputStream();
                break;
            case 0x04:
                // Validation checks only the length and the text KNOT- in the image, where a real
                // bootloader checks the image against the CRC from its init packet; 05 is the
                // CRC-error answer.
                boolean valid = image != null && image.size() == imageSize && new String(image.toByteArray(), StandardCharsets.US_ASCII).contains("KNOT-");
                notify(controlPoint, new byte[]{0x10, 0x04, (byte) (valid ? 0x01 : 0x05)});
                break;
            case 0x05:
                // Activation takes the version from the nine characters starting at the first
                // KNOT- in the image and drops the links, where a real bootloader resets into the
                // new application.
                String text = new String(image.toByteArray(), StandardCharsets.US_ASCII);
                int at = text.indexOf("KNOT-");
                version = text.substring(at, at + 9);
                restart(false);
                break;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Sits between Robolectric's GATT and the app's callback: what the app writes reaches the
     * watch before the app hears that the write is done.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(this.gatt);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(descriptor.getCharacteristic());
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            // A client that the app closed reaches the watch no more.
            if (((ShadowBluetoothGatt) extract(gatt)).isClosed()) {
                return;
            }
            if (bootloader) {
                onDfu(characteristic, value);
            } else {
                onCommand(characteristic, value);
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
