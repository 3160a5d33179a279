package com.evrovel.sdk;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Banner ad docked to the top or bottom edge of the screen or added to a provided ViewGroup.
 * Supports hiding, reshowing and optional auto refresh.
 */
public class NBanner extends NAd
{
	protected Activity _activity;

	private boolean _autoRefresh;
	ViewGroup _parent;
	/**
	 *  Edges of the screen where NBanner UI can be docked
	 */
	public Position _position = Position.NONE;
	int _banner2State;
	BidResponse _banner2Bid;

	/**
	 * Edges of the screen where NBanner UI can be docked
	 */
	public enum Position {
		NONE,
		TOP,
		BOTTOM;

		public static Position FromInt(int value) {
			switch (value) {
				case 0:
					return NONE;
				case 1:
					return TOP;
				case 2:
					return BOTTOM;
			}
			return null;
		}

		public int ToInt() {
			switch (this) {
				case NONE:
					return 0;
				case TOP:
					return 1;
				case BOTTOM:
					return 2;
			}
			return 0;
		}
	}

	/**
	 * Creates NBanner instance for provided position.
	 * @param id Ad identifier.
	 * @param position Position of NBanner based on top or bottom of the screen.
	 */
	public NBanner(String id, Position position)
	{
		super(id);

		_position = position;
		_parent = null;

		if (_type != Placement.Types.Uninitialized && _type != Placement.Types.Banner)
		{
			EvrovelPlugin.NLogW("Banner instance " + _id + " is configured as " + _type + " on BE");
		}
		_type = Placement.Types.Banner;
	}

	/**
	 * Creates NBanner and adds it to provided ViewGroup.
	 * @param id Ad identifier.
	 * @param parent ViewGroup that will get side-effect of the feature.
	 */
	public NBanner(String id, ViewGroup parent)
	{
		super(id);
		_parent = parent;

		if (_type != Placement.Types.Uninitialized && _type != Placement.Types.Banner)
		{
			EvrovelPlugin.NLogW("Banner instance " + _id + " is configured as " + _type + " on BE");
		}
		_type = Placement.Types.Banner;
	}

	/**
	 * Sets auto refresh mode for current NBanner.
	 *
	 * @param autoRefresh Determining whether refresh will be managed by NBanner internally or not.
	 */
	public void SetAutoRefresh(boolean autoRefresh)
	{
		if (_state <= 1)
		{
			_autoRefresh = autoRefresh;
		}
		else
		{
			EvrovelPlugin.NLogW("Can not change autoRefresh after usage");
		}
	}

	/**
	 * Displays NBanner UI on the screen. If NBanner was hidden, it is shown again. To check
	 * current state of NBanner, informative callbacks from the NAdListener can be used.
	 *
	 * @param activity Activity in which NBanner is shown.
	 */
	@Override
	public void Show(Activity activity)
	{
		_activity = activity;

		// With auto refresh, the first Show only starts a load; OnLoadingEnd calls Show again once
		// the state reaches 5.
		if (_autoRefresh && _state <= 1)
		{
			Load();
			return;
		}

		// State 7 means hidden by Hide; reshowing only makes the existing view visible again and
		// does not rerun the show flow.
		if (_state == 7)
		{
			GetView().setVisibility(View.VISIBLE);
			EvrovelPlugin.NLogW("Reshow Banner(" + _id + ")");
			_state = 6;

			// Time spent hidden is added to _hiddenDuration so OnUpdate counts only visible time
			// toward the refresh interval; the check skips a clock that went backwards.
			long time = EvrovelPlugin.Now();
			if (time > _hideTime)
			{
				_hiddenDuration += time - _hideTime;
			}
			// A zero _hideTime is what OnUpdate reads as "currently visible".
			_hideTime = 0;

			return;
		}

		super.Show(activity);
		if (_autoRefresh)
		{
			StartPreloadingNext();
		}
	}

	/**
	 * Hides NBanner. After this point NBanner is no longer visible. To reshow NBanner, use `Show` method.
	 */
	public void Hide()
	{
		// Only a banner in state 6 (shown) can be hidden; calls in any other state are ignored.
		if (_state != 6) return;

		_state = 7;
		_hideTime = EvrovelPlugin.Now();
		GetView().setVisibility(View.GONE);

		EvrovelPlugin.NLogW("Hide Banner(" + _id + ")");
	}

	/**
	 * Takes the first queued creative and consumes it, so a second call shows the next one; throws
	 * if none is queued.
	 */
	public View GracefulShow(Activity activity)
	{
		_creative = _creatives.get(0);
		_creatives.remove(0);
		_creative.gracefulShow = true;

		EvrovelPlugin plugin = EvrovelPlugin._instance;
		// The creative must be shown on the plugin handler thread; the view is returned right away
		// either way, so it may not be displayed yet.
		if (Looper.myLooper() == plugin._handler.getLooper())
		{
			_creative.show(activity);
		}
		else
		{
			plugin._handler.post(new GracefulShowTask(this, activity));
		}

		return GetView();
	}

	public void OnGracefulShow()
	{
		_state = 6;
		_stateStart = EvrovelPlugin.Now();

		EvrovelPlugin.NLogI("OnGracefulShow banner(" + _id + "): " + _bid._creativeId);

		ShowBid(_bid);

		if (_listener != null)
		{
			_listener.OnShow(this);
		}
	}

	public View GetView()
	{
		// Any creative that is not a WebCreative is cast to NativeCreative, so a null _creative
		// fails here.
		if (_creative instanceof WebCreative) return ((WebCreative)_creative).webView;
		else return ((NativeCreative)_creative).rootView;
	}

	@Override
	public void Close()
	{
		_activity = null;

		super.Close();
	}

	@Override
	public void OnLoadingEnd(NError e)
	{
		super.OnLoadingEnd(e);

		// State 5 after loading means a bid and creative are ready, so auto refresh shows at once.
		if (_state == 5 && _autoRefresh)
		{
			Show(_activity);
		}
	}

	/**
	 * Marks the next banner as requested (2) before the bid request runs on the executor, so OnBid
	 * can tell a preload result from a normal one.
	 */
	final void StartPreloadingNext()
	{
		_banner2Bid = null;
		_banner2State = 2;
		EvrovelPlugin._instance._executor.execute(() -> {
			// Expected to call OnBid with the result
			EvrovelPlugin._instance._bidder.requestBid(NBanner.this);
		});
	}

	@Override
	public void OnBid(BidResponse response, NError error)
	{
		// Handled as a preload only while the current banner is still shown and a preload is
		// pending; otherwise the normal load path takes it.
		if (_state == 6 && _banner2State == 2) // if was valid during Executor add
		{
			if (response != null)
			{
				_banner2Bid = response;
				_banner2State = 4;
				StartLoadingBid(response);
			}
			else
			{
				// State 8 marks a failed preload; the refresh timer will not switch until a new
				// preload starts.
				_banner2State = 8;
			}
		}
		else
		{
			super.OnBid(response, error);
		}
	}

	@Override
	public void OnCreativeLoadingEnd(AdCreative loadedCreative, NError error)
	{
		if (_state == 6 && _banner2State == 4)
		{
			if (error == null)
			{
				EvrovelPlugin.NLogI("Preloaded banner " + _banner2Bid._creativeId);
				_banner2State = 5;
			}
			else
			{
				// A failed preload drops the queued creatives so GracefulShow cannot pick up a
				// broken one.
				_creatives.clear();
				_banner2State = 8;
			}
		}
		else
		{
			super.OnCreativeLoadingEnd(loadedCreative, error);
		}
	}

	@Override
	public void OnUpdate(long time)
	{
		super.OnUpdate(time);

		// Switch to the preloaded banner once the current one was visible long enough
		if (_autoRefresh && _state == 6 && _hideTime == 0)
		{
			if (_banner2State == 5)
			{
				// Example: shown at 1000 ms, hidden for 2000 ms, now 33000 ms gives 30000 ms of
				// visible time.
				long shownDuration = time - _stateStart - _hiddenDuration;
				if (shownDuration >= Placement._placementContinuousDurationInMs)
				{
					// Posted every update that meets the condition; the task runs on the handler
					// thread.
					EvrovelPlugin._instance._handler.post(new AutoRefreshTask(this, time));
				}
			}
		}
	}

	public void ShowBanner(AdCreative creative)
	{
		FrameLayout.LayoutParams layoutParams = null;

		View view = GetView();
		if (view == null)
		{
			EvrovelPlugin.NLogW("View was null");
			return;
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Docked or parent-attached banners always get fresh FrameLayout params sized to the
		// creative.
		if (_position != Position.NONE || _parent != null)
		{
			params = new FrameLayout.LayoutParams(creative.width, creative.height);
		}

		if (params != null)
		{
			params.width = creative.width;
			params.height = creative.height;

			if (params instanceof FrameLayout.LayoutParams)
			{
				layoutParams = (FrameLayout.LayoutParams) params;
				layoutParams.gravity = Gravity.CENTER;
			}
		}

		ViewGroup rawContainer;
		int top = 0;
		int bottom = 0;
		if (_position == Position.NONE)
		{
			rawContainer = _parent;
			if (rawContainer != null)
			{
				rawContainer.addView(view, params);
			}
		}
		else
		{
			// Before API 28 no insets are read and the banner sits flush against the edge.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
			{
				WindowInsets windowInsets = _activity.getWindow().getDecorView().getRootWindowInsets();
				if (windowInsets != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					{
						// On API 30+ the margin also clears status and navigation bars, not only
						// the cutout.
						Insets insets = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
						top = insets.top;
						bottom = insets.bottom;
					}
					else
					{
						DisplayCutout cutout = windowInsets.getDisplayCutout();
						if (cutout != null)
						{
							top = cutout.getSafeInsetTop();
							bottom = cutout.getSafeInsetBottom();
						}
					}
				}
			}

			// layoutParams is non-null here because a non-NONE position always creates FrameLayout
			// params.
			if (_position == NBanner.Position.TOP)
			{
				layoutParams.setMargins(0, top, 0, 0);
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
			}
			else if (_position == NBanner.Position.BOTTOM)
			{
				layoutParams.setMargins(0, 0, 0, bottom);
				layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			}
			// Docked banners are added to the root of the activity's view tree so they overlay the
			// whole content.
			rawContainer = (ViewGroup) _activity.findViewById(android.R.id.content).getRootView();
			rawContainer.addView(view, layoutParams);
		}
		// Keeps the banner above sibling views added earlier.
		view.bringToFront();
	}
}
