/*
 * Opens Bluetooth RFCOMM links to a paired F11 and hands them to a PrinterSession, which every
 * other method delegates to. The constructor gives the session a factory. For an address, the
 * factory checks permission, adapter state, address format and pairing, then creates an
 * unconnected socket wrapped as a PrinterSession.Link. The connectionLost callback goes straight
 * to the session. Connection failures become one user-facing message, except permission failures,
 * which pass through unchanged.
 */
package uk.co.dorrelor.thermalprep;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/** Bridges native Bluetooth sockets to the shared F11 send session. */
final class BluetoothPrinter implements AutoCloseable {
    private final PrinterSession session;

    BluetoothPrinter(Context context, Runnable connectionLost) {
        // The factory runs for each address the session asks to open. Each check throws before any
        // socket exists, so the user sees the first unmet condition. On Android 12 and later, most
        // of the adapter and device calls below need BLUETOOTH_CONNECT, so the permission is
        // checked first.
        session = new PrinterSession(address -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Allow nearby devices to connect to the F11.");
            }

            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                throw new IOException("This phone has no Bluetooth.");
            }
            if (!adapter.isEnabled()) {
                throw new IOException("Turn on Bluetooth, then tap to connect.");
            }
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                throw new IOException("Choose your F11 first.");
            }

            // getRemoteDevice accepts any well-formed address without contacting the device, so
            // the bond state check is what rejects an unpaired printer.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new IOException("Pair the F11 in Bluetooth settings first.");
            }

            // Cancel discovery only where the scan permission allows it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                adapter.cancelDiscovery();
            }

            // The socket is only created here. The session opens it later through Link.connect,
            // which blocks until the connection succeeds or fails.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            return new PrinterSession.Link() {
                @Override public void connect() throws IOException {
                    socket.connect();
                }

                @Override public boolean connected() {
                    return socket.isConnected();
                }

                @Override public InputStream input() throws IOException {
                    return socket.getInputStream();
                }

                @Override public OutputStream output() throws IOException {
                    return socket.getOutputStream();
                }

                // IOException is swallowed so that releasing a half-open or already dropped link
                // never fails the caller.
                @Override public void close() {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // The link is already being released.
                    }
                }
            };
        }, connectionLost);
    }

    void reset() { session.resetCancellation(); }

    /**
     * A SecurityException is rethrown as it is, so callers can still tell a missing permission
     * from an unreachable printer. Any other exception from session.connect becomes one
     * IOException that keeps the original as its cause.
     */
    void connect(String address) throws Exception {
        try {
            session.connect(address);
        } catch (SecurityException permissionDenied) {
            throw permissionDenied;
        } catch (Exception unavailable) {
            throw new IOException(
                    "Could not connect. Turn the F11 on, keep it nearby and close other printer apps, then tap to connect again.",
                    unavailable);
        }
    }

    boolean connected(String address) { return session.connected(address); }

    void send(String address, byte[] bytes, Runnable afterHandshake, PrinterSession.Progress progress)
            throws Exception { session.send(address, bytes, afterHandshake, progress); }

    /**
     * This overload passes an explicit chunk size and delay; the shorter overload leaves both to
     * the session.
     */
    void send(String address, byte[] bytes, int chunkSize, long delayMs,
              Runnable afterHandshake, PrinterSession.Progress progress) throws Exception {
        session.send(address, bytes, chunkSize, delayMs, afterHandshake, progress);
    }

    long lastSendMillis() { return session.lastSendMillis(); }

    void disconnect() { session.disconnect(); }

    List<String> replies() { return session.replies(); }

    void cancel() { session.cancel(); }

    @Override public void close() { session.close(); }
}
