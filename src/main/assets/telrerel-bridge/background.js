// Site popup setting: answers the app on the native port "telrerel_site". The setting of each
// origin is kept in the extension's storage.
const port = browser.runtime.connectNative("telrerel_site");

port.onMessage.addListener(async (message) => {
  const { id, type, origin } = message;
  const key = "popups:" + origin;
  try {
    if (type === "setPopups") {
      await browser.storage.local.set({ [key]: message.allow === true });
    } else if (type !== "popupsAllowed") {
      throw new Error("Unknown request " + type);
    }
    const stored = await browser.storage.local.get(key);
    port.postMessage({ id, allowed: stored[key] === true });
  } catch (error) {
    port.postMessage({ id, error: true });
  }
});
