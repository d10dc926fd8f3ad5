// Page channel: every frame connects to the app on the native port "telrerel"; the app keeps only
// the top-level frame's port. Each { source } that the app posts is run in the page, and a page
// sends the app a string with window.telrerelPostMessage(text).
const port = browser.runtime.connectNative("telrerel");

port.onMessage.addListener((message) => {
  if (!message || typeof message.source !== "string") return;
  const script = document.createElement("script");
  script.textContent = message.source;
  (document.head || document.documentElement).appendChild(script);
  script.remove();
});

exportFunction((text) => port.postMessage(String(text)), window, {
  defineAs: "telrerelPostMessage",
});
