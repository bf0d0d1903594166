/*
 * Tests the lock protocol layer: frames built by BleInteractionUtils, splitting into chunks,
 * DeEnCode round trips, and how the app turns lock replies and RSSI readings into local
 * broadcasts. reply() builds a reply frame and feeds it in as a UART data broadcast, and send()
 * requires exactly one matching broadcast back. The last test runs a full connect against the
 * simulated lock.
 */
package com.taldarix;

import static com.taldarix.util.Const.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.nordicsemi.nrfUARTv2.UartService;
import com.taldarix.entity.BluetoothDeviceMsg;
import com.taldarix.entity.SendPack;
import com.taldarix.entity.StatusMsg;
import com.taldarix.util.BleInteractionUtils;
import com.taldarix.util.DeEnCode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
	private final BleInteractionUtils ble = new BleInteractionUtils();
	/**
	 * Broadcasts caught by listen(); send() clears it first so each call sees only its own result.
	 */
	private final List<Intent> got = new ArrayList<>();

	@Before
	public void setUp() {
		AppHost.clean();
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	/**
	 * Asserts the pack holds a single frame and returns it.
	 */
	private static byte[] only(SendPack spk) {
		assertEquals(1, spk.getList().size());
		return spk.getList().get(0);
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, filter);
	}

	/**
	 * Fails unless exactly one registered action answers the broadcast, which also catches a reply
	 * mapped to two actions.
	 */
	private Intent send(Intent intent) {
		got.clear();
		LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(intent);
		AppHost.idle();
		assertEquals(1, got.size());
		return got.get(0);
	}

	/**
	 * Byte 2 is left 0 and byte 3 holds the whole frame length, so reply(0x0E, 0) gives DA 0E 00
	 * 05 00.
	 */
	private Intent reply(int cmd, int... data) {
		int[] frame = new int[data.length + 4];
		frame[0] = 0xDA;
		frame[1] = cmd;
		frame[3] = frame.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		return send(new Intent(UartService.ACTION_DATA_AVAILABLE).putExtra(UartService.EXTRA_DATA, bytes(frame)));
	}

	/**
	 * The key's ints are narrowed to chars one by one before setMacKey.
	 */
	private static DeEnCode coder(int... key) {
		DeEnCode c = new DeEnCode();
		char[] k = new char[key.length];
		for (int i = 0; i < k.length; i++) {
			k[i] = (char) key[i];
		}
		c.setMacKey(k);
		return c;
	}

	@Test
	public void framesCarryStartCommandBigEndianWholeLengthAndSegments() {
		assertArrayEquals(bytes(0xAC, 0x01, 0, 8, 3, 'a', 0xC3, 0xA9), only(ble.modifyDeviceName("a\u00e9")));
		assertArrayEquals(bytes(0xAC, 0x05, 0, 5, 7), only(ble.setLockTime(7)));
		// The question and answer segments here carry no length bytes: 4 + 3 + 2 = 9.
		assertArrayEquals(bytes(0xAC, 0x08, 0, 9, 1, 2, 3, 9, 8), only(ble.setPasswordAnswer(bytes(1, 2, 3), bytes(9, 8))));
		byte[] big = ble.toFormatBaseData((byte) 0xAC, (byte) 0x01, new byte[150], new byte[150]);
		// Two 150-byte segments, each with a length byte, give 4 + 151 + 151 = 306, which is
		// 0x0132 in bytes 2 and 3.
		assertEquals(306, big.length);
		assertArrayEquals(bytes(0xAC, 0x01, 0x01, 0x32, 150), Arrays.copyOf(big, 5));
		// The second segment's length byte sits at 4 + 1 + 150 = 155.
		assertEquals((byte) 150, big[155]);
	}

	@Test
	public void cutPackSendsShortFramesWholeAndEscapesEachLaterChunkStart() {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xAC;
		frame[19] = (byte) 0xEB;
		// A 20-byte frame goes out whole, even with 0xAC and 0xEB in it.
		assertArrayEquals(frame, only(ble.cutPack(frame)));
		// Each value is placed at index 20 and at the last index of a 40-byte frame, then the
		// chunks are checked to carry it through unchanged.
		for (int b : new int[] { 0xAC, 0xEB, 0xBE }) {
			frame = new byte[40];
			frame[20] = frame[39] = (byte) b;
			List<byte[]> chunks = ble.cutPack(frame).getList();
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			joined.write(chunks.get(0), 0, chunks.get(0).length);
			for (byte[] c : chunks.subList(1, chunks.size())) {
				// Every chunk after the first starts with 0xEB, which is not frame data; stripping
				// it and joining must rebuild the frame.
				assertEquals((byte) 0xEB, c[0]);
				joined.write(c, 1, c.length - 1);
			}
			assertEquals(3, chunks.size());
			assertArrayEquals(frame, joined.toByteArray());
		}
		// subPack takes a length from a start index: from index 2, two bytes give 3, 4.
		assertArrayEquals(new byte[] { 3, 4 }, ble.subPack(new byte[] { 1, 2, 3, 4, 5 }, 2, 2));
	}

	@Test
	public void deEnCodeRoundTripsOnlyWithTheSameKey() {
		// One ASCII and one non-ASCII string, so multi-byte characters must survive the round
		// trip.
		for (String s : new String[] { "12345678", "\u5bc6\u7801\u00e9" }) {
			byte[] enc = coder(0x12, 0xA5, 0xFF, 0x00, 0x7E, 0x33).encode(s);
			assertEquals(s, coder(0x12, 0xA5, 0xFF, 0x00, 0x7E, 0x33).decode(enc));
			// A key differing in every byte must not decode the same text.
			assertNotEquals(s, coder(0x13, 0xA4, 0x01, 0x80, 0x7F, 0x34).decode(enc));
		}
	}

	@Test
	public void lockRepliesBecomeTheBroadcastsTheScreensRead() {
		listen(PWD_SUCCESS, PWD_ERROR, RECEIVE_BASE_MSG, GET_QUESTION_NUM, SET_QUESTION_RESULT, TEST_RESPONSE);
		// A connection is announced before any reply is fed in.
		LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent(UartService.ACTION_GATT_CONNECTED));
		assertEquals(PWD_SUCCESS, reply(0x0E, 0).getAction());
		assertEquals(PWD_ERROR, reply(0x0E, 1).getAction());
		// Expected parse: status 1, battery 80, charging 1.
		Intent status = reply(0x0C, 1, 80, 0, 1, 0);
		assertEquals(RECEIVE_BASE_MSG, status.getAction());
		StatusMsg msg = new Gson().fromJson(status.getStringExtra(RESPONSE_TEXT_KEY), StatusMsg.class);
		assertEquals("1 80 1", msg.getStatus() + " " + msg.getBattery() + " " + msg.getCharging());
		// A status reply with too few data bytes is reported as PWD_ERROR.
		assertEquals(PWD_ERROR, reply(0x0C, 1).getAction());
		Intent questions = reply(0x0A, 0, 2, 0);
		assertEquals(GET_QUESTION_NUM, questions.getAction());
		// The default 9 makes a missing extra fail rather than read as 0.
		assertEquals(2, questions.getByteExtra(RESPONSE_TEXT_KEY2, (byte) 9));
		assertEquals(0, questions.getByteExtra(RESPONSE_TEXT_KEY3, (byte) 9));
		assertTrue(AppHost.app().isHasQuestion());
		reply(0x0A, 0, 0, 0);
		// All-zero question numbers clear the app's has-question flag.
		assertFalse(AppHost.app().isHasQuestion());
		Intent result = reply(0x09, 1);
		assertEquals(SET_QUESTION_RESULT, result.getAction());
		assertEquals(1, result.getByteExtra(RESPONSE_TEXT_KEY, (byte) 9));
		int[] test = { 0, 0, 3, 0x0F, 0xA0, 0, 1, 0, 0, 0, 1, 2 };
		Intent t = reply(0x20, test);
		assertEquals(TEST_RESPONSE, t.getAction());
		// The test reply's data is passed on whole, as the content of a Gson-encoded SendPack.
		assertArrayEquals(bytes(test), new Gson().fromJson(t.getStringExtra(RESPONSE_TEXT_KEY), SendPack.class).getContent());
	}

	@Test
	public void rssiReadingsGiveTheAngleOfTheMeanOfTheLastFive() {
		listen(ACTION_RSSI);
		// The first reading gives 135; its mean with one -59 is -69, giving about 42.69; by the
		// sixth reading the last five are all -59, so -79 has left the window and the angle is
		// 13.5.
		int[] rssi = { -79, -59, -59, -59, -59, -59 };
		double[] angle = { 135, 42.69, 29.08, 24.01, 21.40, 13.5 };
		for (int i = 0; i < rssi.length; i++) {
			Intent in = send(new Intent(ACTION_DATA_RSSI).putExtra(RSSI_DATA, rssi[i]));
			assertEquals(rssi[i], in.getIntExtra("returnKey", 0));
			assertEquals(angle[i], in.getFloatExtra(ACTION_DATA_ANDLE, -1), 0.02);
		}
	}

	@Test
	public void wrongPasswordAtConnectGivesPwdErrorAndNothingIsSentOnceDisconnected() {
		LockStandIn lock = AppHost.start("Lock", "123456");
		listen(PWD_SUCCESS, PWD_ERROR);
		BluetoothDeviceMsg device = new BluetoothDeviceMsg();
		device.setAddress(AppHost.LOCK_ADDRESS);
		device.setPwd("654321");
		AppHost.app().connectToDevice(device);
		AppHost.await(() -> !got.isEmpty());
		assertEquals(PWD_ERROR, got.get(0).getAction());
		AppHost.app().disconnectToDevice();
		AppHost.await(() -> !AppHost.app().isConnect());
		AppHost.app().openLock(true);
		AppHost.idle();
		assertTrue(lock.isLocked());
	}
}
