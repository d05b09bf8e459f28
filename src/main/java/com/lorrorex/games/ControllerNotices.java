/*
 * Tracks Android input devices and USB attach and detach broadcasts while active, builds an
 * endpoint list from both, and lets ControllerNoticeState pair them into controllers. For each
 * controller it collects alias keys, links them in shared preferences, asks ControllerRecognition
 * whether to notify, and queues a dialog offering the button checklist. enter snapshots the
 * devices already present so they count as quiet, registers the listeners and refreshes. leave
 * unregisters them and drops queued notices. Input callbacks run on the ui handler, and the dialog
 * is always reached through posts to it.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ControllerNotices implements InputManager.InputDeviceListener
{
	/**
	 * Preference flag for the first generic connection toast. It is reread into a new
	 * ControllerNoticeState on construction and on every enter.
	 */
	private static final String FIRST_SHOWN = "controller-connected-notice-shown-v1";

	private final Application app;
	private final InputManager inputs;
	private final UsbManager usb;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * The baseline sets hold devices present at enter, which are reported quiet. detachedUsb holds
	 * names reported detached, which are skipped even if getDeviceList still lists them.
	 */
	private final Set<String> baselineUsb = new HashSet<>(), baselineAndroid = new HashSet<>(),
	                          detachedUsb = new HashSet<>();
	/**
	 * Input device ids reported removed. androidInventory skips them until onInputDeviceAdded
	 * reports them again.
	 */
	private final Set<Integer> removedAndroid = new HashSet<>();
	/**
	 * Android keys that were paired with a USB device when it detached. refresh hides them while
	 * they stay live.
	 */
	private final Set<String> suppressedAndroid = new HashSet<>();
	/**
	 * Maps a USB device name to the family it had when recognized was called. The entry makes the
	 * device usable only while the family still matches.
	 */
	private final Map<String, String> verifiedUsb = new HashMap<>();
	/**
	 * Families of detached USB devices. These set the reconnect flag for ControllerRecognition and
	 * are cleared once a USB endpoint of that family shows up again.
	 */
	private final Set<String> reconnectFamilies = new HashSet<>();
	/**
	 * Aliases waiting for a dialog, kept in insertion order.
	 */
	private final Set<String> pendingNotices = new LinkedHashSet<>();
	private final Set<String> liveNoticeAliases = new HashSet<>();
	private ControllerNoticeState state;
	private Activity foreground;
	private AlertDialog noticeDialog;
	private boolean active;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (!active)
				return;
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null)
				return;
			String name = device.getDeviceName();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
			{
				reconnectFamilies.add(family(device.getVendorId(), device.getProductId()));
				// Paired Android endpoints are hidden so they do not reappear as a separate
				// controller. Removing the name from baselineUsb makes a reattach count as new
				// rather than quiet.
				suppressedAndroid.addAll(state.androidAliases(usbKey(name)));
				detachedUsb.add(name);
				verifiedUsb.remove(name);
				baselineUsb.remove(name);
				refresh();
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
			{
				detachedUsb.remove(name);
				refresh();
			}
		}
	};

	ControllerNotices(Application app)
	{
		this.app = app;
		inputs = app.getSystemService(InputManager.class);
		usb = app.getSystemService(UsbManager.class);
		state = new ControllerNoticeState(Store.prefs(app).getBoolean(FIRST_SHOWN, false));
	}

	/**
	 * Sets the completion flag on the alias and on every alias in the group stored under it by
	 * refresh's recognized callback.
	 */
	static void checklistCompleted(Context context, String alias, boolean complete)
	{
		Set<String> aliases = new HashSet<>(
			Store.prefs(context).getStringSet(
				"controller-notice-aliases-v2:" + alias, Collections.emptySet()));
		aliases.add(alias);
		SharedPreferences.Editor edit = Store.prefs(context).edit();
		for (String value : aliases)
			edit.putBoolean("controller-checklist-complete:" + value, complete);
		edit.apply();
	}

	void resumed(Activity activity)
	{
		foreground = activity;
		showPending();
	}

	void paused(Activity activity)
	{
		if (foreground == activity)
			foreground = null;
	}

	/**
	 * Drops aliases whose controller is no longer live or whose checklist is done, then shows at
	 * most one dialog. The dialog appears only over a UsbActivity that is not an IntroActivity and
	 * has no checklist open.
	 */
	private void showPending()
	{
		pendingNotices.removeIf(alias ->
			!liveNoticeAliases.contains(alias) ||
			Store.prefs(app).getBoolean("controller-checklist-complete:" + alias, false));
		if (!(foreground instanceof UsbActivity) || foreground instanceof IntroActivity ||
		    pendingNotices.isEmpty() || ((UsbActivity) foreground).checklist != null)
			return;
		if (noticeDialog != null && noticeDialog.isShowing())
			return;
		Activity activity = foreground;
		// The whole queue is cleared for one dialog, so several controllers recognized together
		// produce a single notice.
		pendingNotices.clear();
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		// A padding of 10 dp, converted to pixels through the display density.
		int pad = Math.round(activity.getResources().getDisplayMetrics().density * 10);
		content.setPadding(pad, pad, pad, pad);
		content.setFocusable(false);
		TextView message = new TextView(activity);
		message.setText("Controle reconhecido. " +
		                "Verifique as posições quando quiser; o mapeamento atual está ativo.");
		message.setTextSize(18);
		message.setPadding(pad, pad, pad, pad);
		content.addView(message);
		LinearLayout actions = new LinearLayout(activity);
		actions.setFocusable(false);
		content.addView(actions);
		Button cancel = new Button(activity), open = new Button(activity);
		cancel.setText("Agora não");
		open.setText("Testar botões");
		for (Button button : new Button[] { cancel, open })
		{
			button.setAllCaps(false);
			button.setFocusable(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, Math.round(activity.getResources().getDisplayMetrics().density * 48), 1);
			params.setMargins(pad, pad, pad, pad);
			actions.addView(button, params);
		}
		AlertDialog dialog = new UsbDialogs.Builder(activity)
			.setTitle("USB conectado · Testar botões").setView(content).create();
		noticeDialog = dialog;
		cancel.setOnClickListener(v -> dialog.dismiss());
		open.setOnClickListener(v -> { dialog.dismiss();
			activity.startActivity(new Intent(activity, ControlsActivity.class)
				.putExtra("checklist", true)); });
		// The identity check keeps a newer dialog reference intact. Posting showPending lets
		// aliases queued while this dialog was open appear after it closes.
		dialog.setOnDismissListener(value ->
		{
			if (noticeDialog == dialog)
				noticeDialog = null;
			ui.post(this::showPending);
		});
		dialog.show();
		// Initial focus goes to the dismiss button rather than the checklist button.
		cancel.requestFocusFromTouch();
	}

	static ControllerNotices get(Context context)
	{ return ((RutraApplication) context.getApplicationContext()).controllerNotices; }
	/**
	 * Decimal vendor:product, so vendor 1 with product 2 gives 1:2.
	 */
	private static String family(int vendor, int product) { return vendor + ":" + product; }
	/**
	 * Device name A gives endpoint keys usb:A#0 and usb:A#1. The trailing # keeps A from
	 * prefix-matching the keys of a device named A1.
	 */
	private static String usbKey(String name) { return "usb:" + name + "#"; }

	void enter()
	{
		if (active)
			return;
		active = true;
		removedAndroid.clear();
		suppressedAndroid.clear();
		detachedUsb.clear();
		baselineUsb.clear();
		baselineAndroid.clear();
		// Devices present now become the baselines, so refresh reports them quiet.
		if (usb != null)
			baselineUsb.addAll(usb.getDeviceList().keySet());
		for (ControllerNoticeState.Endpoint endpoint : androidInventory())
			baselineAndroid.add(endpoint.key);
		// A fresh state drops the slot history of any earlier active period.
		state = new ControllerNoticeState(Store.prefs(app).getBoolean(FIRST_SHOWN, false));
		state.enter();
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The overload taking receiver flags exists only from API 33.
		if (Build.VERSION.SDK_INT >= 33)
			app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			app.registerReceiver(receiver, filter);
		if (inputs != null)
			inputs.registerInputDeviceListener(this, ui);
		refresh();
	}

	void leave()
	{
		if (!active)
			return;
		active = false;
		pendingNotices.clear();
		liveNoticeAliases.clear();
		// The queue is already empty, so the dismiss listener's posted showPending finds nothing
		// to show.
		if (noticeDialog != null)
			noticeDialog.dismiss();
		if (inputs != null)
			inputs.unregisterInputDeviceListener(this);
		app.unregisterReceiver(receiver);
		state.leave();
	}

	/**
	 * Makes a USB device usable in refresh by name and family, even when no other check accepts
	 * it.
	 */
	void recognized(UsbDevice device)
	{
		if (!active)
			return;
		verifiedUsb.put(device.getDeviceName(),
			family(device.getVendorId(), device.getProductId()));
		refresh();
	}

	@Override
	public void onInputDeviceAdded(int id)
	{ removedAndroid.remove(id); refresh(); }
	@Override
	public void onInputDeviceChanged(int id)
	{ refresh(); }
	@Override
	public void onInputDeviceRemoved(int id)
	{ removedAndroid.add(id); refresh(); }

	/**
	 * Keys each pad as android:DESCRIPTOR, or android:id:ID when there is no descriptor, plus #n
	 * to tell apart devices that share that source. For example, two devices with descriptor D
	 * become android:D#0 and android:D#1 in ascending id order.
	 */
	private List<ControllerNoticeState.Endpoint> androidInventory()
	{
		List<ControllerNoticeState.Endpoint> endpoints = new ArrayList<>();
		Map<String, Integer> sourceCounts = new HashMap<>();
		int[] ids = InputDevice.getDeviceIds();
		// Sorting the ids keeps the sibling numbers stable across refreshes.
		Arrays.sort(ids);
		for (int id : ids)
		{
			InputDevice device = InputDevice.getDevice(id);
			if (removedAndroid.contains(id) || !ControllerProfiles.pad(device))
				continue;
			String descriptor = device.getDescriptor();
			String source = "android:" + (descriptor == null || descriptor.isEmpty() ?
				"id:" + id : descriptor);
			int sibling = sourceCounts.getOrDefault(source, 0);
			sourceCounts.put(source, sibling + 1);
			String key = source + "#" + sibling;
			endpoints.add(new ControllerNoticeState.Endpoint(
				key, family(device.getVendorId(), device.getProductId()),
				false, baselineAndroid.contains(key)));
		}
		endpoints.sort(Comparator.comparing(endpoint -> endpoint.key));
		return endpoints;
	}

	void refresh()
	{
		if (!active)
			return;
		List<ControllerNoticeState.Endpoint> androidEndpoints = androidInventory();
		Set<String> liveAndroid = new HashSet<>();
		for (ControllerNoticeState.Endpoint endpoint : androidEndpoints)
			liveAndroid.add(endpoint.key);
		// Both sets are trimmed to live keys, so a device that vanishes and later returns is
		// treated as new and visible.
		baselineAndroid.retainAll(liveAndroid);
		suppressedAndroid.retainAll(liveAndroid);
		androidEndpoints.removeIf(endpoint -> suppressedAndroid.contains(endpoint.key));
		List<ControllerNoticeState.Endpoint> endpoints = new ArrayList<>();
		if (usb != null)
		{
			Map<String, UsbDevice> devices = usb.getDeviceList();
			verifiedUsb.keySet().retainAll(devices.keySet());
			List<String> names = new ArrayList<>(devices.keySet());
			Collections.sort(names);
			for (String name : names)
			{
				if (detachedUsb.contains(name))
					continue;
				UsbDevice device = devices.get(name);
				String family = family(device.getVendorId(), device.getProductId());
				// A device is usable if TwinUsbSession or UsbPadHost targets it, if it was
				// verified with its current family, or if ControllerDiscovery accepts it and a
				// visible Android endpoint shares its family.
				boolean twin = TwinUsbSession.target(device), host = UsbPadHost.target(device);
				boolean usable = twin || host || family.equals(verifiedUsb.get(name));
				if (!usable && ControllerDiscovery.usbCandidate(device))
					for (ControllerNoticeState.Endpoint endpoint : androidEndpoints)
						usable |= family.equals(endpoint.family);
				if (!usable)
					continue;
				// Session targets get endpoints #0 and #1, and other devices get only #0. Each
				// endpoint can pair with one Android endpoint.
				int endpointCount = twin || host ? 2 : 1;
				for (int endpoint = 0; endpoint < endpointCount; endpoint++)
					endpoints.add(new ControllerNoticeState.Endpoint(
						usbKey(name) + endpoint, family, true, baselineUsb.contains(name)));
			}
		}
		// USB endpoints come first, sorted by name, so first-free matching in the state follows
		// device names.
		endpoints.addAll(androidEndpoints);
		// Rebuilt by the recognized callback during update.
		liveNoticeAliases.clear();
		state.update(endpoints, new ControllerNoticeState.Display()
		{
			@Override
			public boolean perController()
			{
				return true;
			}

			@Override
			public void recognized(Set<String> aliases, String family, boolean quiet)
			{
				Set<String> checklistAliases = new HashSet<>();
				String androidAlias = null;
				// Android aliases are matched back to live input devices by descriptor and turned
				// into ControllerBindings ids. The last match becomes androidAlias.
				for (String alias : aliases)
					if (alias.startsWith("android:"))
					{
						for (int id : InputDevice.getDeviceIds())
						{
							InputDevice device = InputDevice.getDevice(id);
							if (device != null && alias.startsWith(
							    "android:" + device.getDescriptor() + "#"))
							{
								androidAlias = ControllerBindings.id(device);
								checklistAliases.add(androidAlias);
							}
						}
					}
				for (String alias : aliases)
					if (alias.startsWith("usb:"))
					{
						// Endpoint #1 maps to interface 1, and any other endpoint maps to
						// interface 0.
						int interfaceNumber = alias.endsWith("#1") ? 1 : 0;
						checklistAliases.add("usb-recognized:" + family + ":" + interfaceNumber);
						if (family.equals("8380:21760"))
						{
							String android = "usb:" + UsbPadHost.FALLBACK_ID;
							checklistAliases.add(android
								.replace(":if0", ":if" + interfaceNumber));
						}
						else if (family.equals("2064:1"))
						{
							String logical = NativeControllerProfiles
								.twinIdentity(interfaceNumber + 1);
							checklistAliases.add("usb:" + logical);
						}
						// With no Android device in the slot, the USB recognized key serves as the
						// notice alias.
						if (androidAlias == null)
							androidAlias = "usb-recognized:" + family + ":" + interfaceNumber;
					}
				if (androidAlias == null)
					return;
				checklistAliases.add(androidAlias);
				// Merges the groups stored under each alias, one level deep. It iterates a copy
				// because the set grows.
				for (String alias : new HashSet<>(checklistAliases))
					checklistAliases.addAll(Store.prefs(app).getStringSet(
						"controller-notice-aliases-v2:" + alias, Collections.emptySet()));
				liveNoticeAliases.addAll(checklistAliases);
				// If any alias is complete, the whole group is marked complete. Each alias stores
				// the whole group, so checklistCompleted can reach it later.
				boolean complete = false;
				for (String alias : checklistAliases)
					complete |= Store.prefs(app).getBoolean(
						"controller-checklist-complete:" + alias, false);
				SharedPreferences.Editor editor = Store.prefs(app).edit();
				for (String alias : checklistAliases)
				{
					editor.putStringSet("controller-notice-aliases-v2:" + alias,
						new HashSet<>(checklistAliases));
					if (complete)
						editor.putBoolean("controller-checklist-complete:" + alias, true);
				}
				editor.apply();
				// The reconnect flag is true only for non-quiet slots whose family was detached
				// earlier.
				boolean result = ControllerRecognition.recognize(checklistAliases,
					!quiet && reconnectFamilies.contains(family),
					new ControllerRecognition.Store()
				{
					@Override
					public boolean seen(String key)
					{ return Store.prefs(app).getBoolean("controller-recognized-v2:" + key, false); }
					@Override
					public boolean complete(String key)
					{ return Store.prefs(app).getBoolean("controller-checklist-complete:" + key, false); }
					@Override
					public void remember(String key)
					{ Store.prefs(app).edit().putBoolean("controller-recognized-v2:" + key, true).apply(); }
				});
				if (result)
					pendingNotices.add(androidAlias);
				// Posted so that showPending runs after update finishes and liveNoticeAliases is
				// complete, since it filters by that set.
				ui.post(() -> showPending());
			}

			@Override
			public boolean show()
			{
				if (!active)
					return false;
				Toast toast = Toast.makeText(app, "Controle conectado", Toast.LENGTH_SHORT);
				// From API 30 the flag is stored when the toast actually appears. On earlier
				// versions rememberFirstShown stores it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					toast.addCallback(new Toast.Callback()
					{
						@Override
						public void onToastShown()
						{ rememberShown(); }
					});
				toast.show();
				return true;
			}

			@Override
			public void rememberFirstShown()
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
					rememberShown();
			}
		});
		// The update above has already used the reconnect marks, so marks for families with a USB
		// endpoint present are consumed.
		for (ControllerNoticeState.Endpoint endpoint : endpoints)
			if (endpoint.usb)
				reconnectFamilies.remove(endpoint.family);
	}

	private void rememberShown()
	{
		// The flag is written only while it is still unset.
		if (!Store.prefs(app).getBoolean(FIRST_SHOWN, false))
			Store.prefs(app).edit().putBoolean(FIRST_SHOWN, true).apply();
	}
}
