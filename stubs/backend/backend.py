#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: the /onlineShowRecordAPI calls under
Config.apiHost and the images under Config.imgHost (/img/), written from the live screen's calls.
Its state lives in memory, seeded from data.json beside this file. Usage: backend.py PORT"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as seed:
    STATE = json.load(seed)
LOCK = threading.Lock()
API = "/onlineShowRecordAPI/"


def answer(path, query):
    arg = lambda name: query.get(name, [""])[0]
    show = STATE["shows"].get(arg("onlineShowHistoryId"))
    if path == API + "anon/onlineShowRecordView":
        if show is None:
            return {"msg": "直播不存在"}
        data = {key: str(value) for key, value in show.items()}
        data["shop"] = STATE["shop"]
        return {"body": {"data": data}}
    if path == API + "anon/relationGoodsAnchorList":
        return {"body": {"data": [g for g in STATE["goods"] if g["historyId"] == arg("historyId")]}}
    if not path.startswith(API + "auth/"):
        return None
    if arg("token") != STATE["token"]:
        return {"msg": "请先登录", "success": False}
    if path == API + "auth/praise" and show is not None:
        show["praiseTime"] += 1
        return {"body": {"praise": show["praiseTime"]}}
    if path in (API + "auth/updateOnlineShow", API + "auth/updateOnlineBolt") and show is not None:
        show["onlineShowStatus"] = "live" if path.endswith("Show") else "ended"
        return {"success": True}
    if path == API + "auth/delOnlineGoods":
        ids = arg("relationGoodsAnchorIdArray").split(",")
        goods = [g for g in STATE["goods"] if g["relationGoodsAnchorId"] in ids]
        for g in goods:
            STATE["goods"].remove(g)
        return {"success": len(goods) == len(ids)}
    return {"msg": "参数错误"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/img/"):
            image = os.path.join(HERE, "img", os.path.basename(url.path))
            if os.path.isfile(image):
                with open(image, "rb") as f:
                    return self.send(200, f.read(), "image/png")
            return self.send(404, b"", "text/plain")
        with LOCK:
            body = answer(url.path, parse_qs(url.query, keep_blank_values=True))
        if body is None:
            return self.send(404, b"", "text/plain")
        self.send(200, json.dumps(body, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
