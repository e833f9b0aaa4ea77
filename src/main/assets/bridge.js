// The page's end of the jalleniaAndroid bridge, injected by Site.kt at document start.
//   web -> app  jalleniaAndroid.request(type, data): posts {id, type, ...data} as JSON on
//               jalleniaAndroidPort and resolves with the reply's value (call and call-ended
//               get no reply)
//   app -> web  _viewing, _open, _disconnect, _registerPush, each handed to the handler the
//               page sets in jalleniaAndroid.handlers
(() => {
  const port = window.jalleniaAndroidPort;
  if (!port || window.jalleniaAndroid) return;
  const waiting = new Map();
  let last = 0;
  port.addEventListener("message", (event) => {
    const { id, value } = JSON.parse(event.data);
    const resolve = waiting.get(id);
    waiting.delete(id);
    if (resolve) resolve(value);
  });
  const handlers = {};
  window.jalleniaAndroid = {
    handlers,
    request(type, data) {
      const id = ++last;
      port.postMessage(JSON.stringify({ ...data, id, type }));
      return new Promise((resolve) => waiting.set(id, resolve));
    },
    _viewing: (channel) => (handlers.viewing ? handlers.viewing(channel) : false),
    _open: (url) => (handlers.open ? handlers.open(url) : location.assign(url)),
    _disconnect: () => handlers.disconnect && handlers.disconnect(),
    _registerPush: () => handlers.registerPush && handlers.registerPush(),
  };
})();
