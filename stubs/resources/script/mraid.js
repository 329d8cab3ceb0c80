// Replacement of the ad SDK's MRAID bridge script (/script/mraid.js, which the first commit lacks), written from
// its callers: the "mraid" calls that the SDK's Java side injects (XMraidConfiguration, from XMraidWebView and
// XBannerMraidView) and those the ad server stand-in's MRAID creative makes. It tells the SDK through
// window.XMraidWebView (XMraidJsInterface) that it has loaded, and passes on what the creative asks for.
(function () {
	var sdk = window.XMraidWebView;
	var state = 'loading';
	var listeners = {};
	// What the SDK tells the creative: placement type, viewability, sizes, positions, features, orientation.
	var properties = {supports: {}};

	function fire(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args);
		}
	}

	window.mraid = {
		// Asked by the creative.
		addEventListener: function (event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		getState: function () {
			return state;
		},
		open: function (url) {
			sdk.open(url);
		},

		// Called by the SDK.
		fireReadyEvent: function () {
			state = 'default';
			fire('ready', []);
		},
		fireErrorEvent: function (message, action) {
			fire('error', [message, action]);
		},
		fireSizeChangeEvent: function (width, height) {
			fire('sizeChange', [width, height]);
		},
		setState: function (newState) {
			state = newState;
			fire('stateChange', [state]);
		},
		setViewable: function (viewable) {
			properties.viewable = viewable;
			fire('viewableChange', [viewable]);
		},
		setPlacementType: function (type) {
			properties.placementType = type;
		},
		setCurrentPosition: function (x, y, width, height) {
			properties.currentPosition = {x: x, y: y, width: width, height: height};
		},
		setDefaultPosition: function (x, y, width, height) {
			properties.defaultPosition = {x: x, y: y, width: width, height: height};
		},
		setScreenSize: function (width, height) {
			properties.screenSize = {width: width, height: height};
		},
		setMaxSize: function (width, height) {
			properties.maxSize = {width: width, height: height};
		},
		setSupports: function (feature, supported) {
			properties.supports[feature] = supported;
		},
		setOrientation: function (orientation) {
			properties.orientation = orientation;
		}
	};

	sdk.mraidLoaded();
})();
