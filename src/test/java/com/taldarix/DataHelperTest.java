/*
 * Tests DataHelper on the app's database directly: the default user row, saving lock rows with a
 * second save of the same address refused, password lookup and update, edits and deletes by id,
 * and the application's password changes, which require the old value to match. The app comes from
 * AppHost, and DataHelper is built on it per test instance.
 */
package com.taldarix;

import static org.junit.Assert.*;

import com.taldarix.db.DataHelper;
import com.taldarix.entity.BluetoothDeviceMsg;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	private final MyApplication app = AppHost.app();
	private final DataHelper db = new DataHelper(app);

	/**
	 * Sleep 7 and auto 3 are distinct from each other and from the ids, so a swapped column shows
	 * up in row().
	 */
	private static BluetoothDeviceMsg lock(String address, String pwd) {
		BluetoothDeviceMsg m = new BluetoothDeviceMsg();
		m.setName("Lock " + address);
		m.setAddress(address);
		m.setPwd(pwd);
		m.setSleep(7);
		m.setAuto(3);
		return m;
	}

	private String row(int i) {
		BluetoothDeviceMsg m = db.getLuggageList().get(i);
		// Fields in column order, for example "1 Lock A A 111111 7 3" for id 1 and address A.
		return m.getId() + " " + m.getName() + " " + m.getAddress() + " " + m.getPwd() + " " + m.getSleep() + " " + m.getAuto();
	}

	@Test
	public void userRowOneHoldsTheDefaultLoginPassword() {
		assertEquals(1, db.getUser().getId());
		assertEquals("12345678", db.getUser().getPwd());
	}

	@Test
	public void aLockSavesOnceAndReadsBackInColumnOrder() {
		int id = db.saveLuggageInfo(lock("A", "111111"));
		assertTrue(id > 0);
		// A second save with the same address returns zero or less and leaves the first row's
		// password as it was.
		assertTrue(db.saveLuggageInfo(lock("A", "222222")) <= 0);
		assertEquals(1, db.getLuggageList().size());
		assertEquals(id + " Lock A A 111111 7 3", row(0));
	}

	@Test
	public void devicePasswordIsLookedUpAndUpdatedForThatLockOnly() {
		db.saveLuggageInfo(lock("A", "111111"));
		int b = db.saveLuggageInfo(lock("B", "222222"));
		assertEquals("222222", db.getDevicePwd("B"));
		// Saving also sets the app's id to the new row; UpdateDevicePwd takes no id and changes
		// only B, the lock saved last.
		assertEquals(b, app.getId());
		db.UpdateDevicePwd("333333");
		assertEquals("111111", db.getDevicePwd("A"));
		assertEquals("333333", db.getDevicePwd("B"));
	}

	@Test
	public void rowsChangeAndDeleteByIdOnly() {
		int a = db.saveLuggageInfo(lock("A", "111111"));
		int b = db.saveLuggageInfo(lock("B", "222222"));
		assertTrue(db.modifyDeviceName(b, "Bag"));
		BluetoothDeviceMsg m = lock("C", "333333");
		// modifyDevice selects the row by id a and replaces its other fields; deleting a second
		// time returns false.
		m.setId(a);
		m.setSleep(0);
		assertTrue(db.modifyDevice(m));
		assertEquals(a + " Lock C C 333333 0 3", row(0));
		assertEquals(b + " Bag B 222222 7 3", row(1));
		assertTrue(db.deleteDevice(a));
		assertFalse(db.deleteDevice(a));
		List<BluetoothDeviceMsg> left = db.getLuggageList();
		assertEquals(1, left.size());
		assertEquals(b, left.get(0).getId());
	}

	@Test
	public void passwordsChangeOnlyWhenTheOldOneMatches() {
		// A wrong old password changes nothing and returns false.
		assertFalse(app.updateUserPwd("00000000", "abcdefgh"));
		assertTrue(app.updateUserPwd("12345678", "abcdefgh"));
		assertEquals("abcdefgh", db.getUser().getPwd());
		db.saveLuggageInfo(lock("A", "111111"));
		assertFalse(app.updateDevicePwd("999999", "444444", "A"));
		assertEquals("111111", db.getDevicePwd("A"));
		assertTrue(app.updateDevicePwd("111111", "444444", "A"));
		assertEquals("444444", db.getDevicePwd("A"));
		// A matching change also updates the app's current device password.
		assertEquals("444444", app.getDevicePwd());
	}
}
