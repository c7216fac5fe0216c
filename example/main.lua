-- Goes through the plugin's calls for a full-screen placement and for a banner at the bottom.
-- Events reach their listeners once the script has run, when the runtime runs its queued tasks.
local nativex = require "RalbeVia.ads.nativex"

-- A listener that prints what it gets, under the option's name.
local function on(option)
	return function(event)
		print(option, event.name, event.provider, event.response, event.isError)
	end
end

print("init", nativex.init("nativex", nativex.testAppId, {
	sdkinitialized = on("sdkinitialized"), redeemcurrency = on("redeemcurrency"),
	redemptionalert = true, enablelogging = true,
}))

nativex.load("fullscreen", { placement = "Game Launch", adloaded = on("adloaded"), adexpired = on("adexpired") })
print("ready", nativex.isAdReady("fullscreen", { placement = "Game Launch" }))
nativex.show("fullscreen", { placement = "Game Launch", adshown = on("adshown"), addismissed = on("addismissed"),
	willplayaudio = on("willplayaudio"), adinfo = on("adinfo") })
nativex.hide("fullscreen", { placement = "Game Launch" })

nativex.load("banner", { placement = "Banner", adloaded = on("adloaded") })
print("ready", nativex.isAdReady("banner", { placement = "Banner" }))
nativex.show("banner", { placement = "Banner", position = "bottom", adshown = on("adshown"), addismissed = on("addismissed"),
	adinfo = on("adinfo"), adexpanded = on("adexpanded"), adresized = on("adresized"), adcollapsed = on("adcollapsed") })
nativex.hide("banner", { placement = "Banner" })
