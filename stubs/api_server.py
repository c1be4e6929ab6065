#!/usr/bin/env python3
"""Stand-in for the app's HTTP backend, for local runs and tries (not the real service).

Start:  python3 stubs/api_server.py 8800     (listens on 127.0.0.1 only; point api.host at
        http://127.0.0.1:8800/). State is seeded from api_data.json beside this file and held
        in memory; every reply is computed from that state and the request. The user is the
        `imei` parameter. Audio (/audio/voice_<id>.wav, a generated tone, HEAD and Range) and
        pictures (/pic/<uid>.png, a generated square) are served too. Python 3 stdlib only.
"""
import hashlib
import json
import math
import re
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

PAGE = 20      # items per page
RATE = 8000    # audio: 8 kHz, 8-bit mono WAV, so a voice of n seconds is 44 + 8000 * n bytes
LOCK = threading.RLock()


class ApiError(Exception):
    """A refused request: becomes status "false" with this text as error and msg."""


def need(p, key):
    if key not in p:
        raise ApiError("缺少参数 " + key)
    return p[key]


def page_of(p):
    s = need(p, "page")
    if not s.isdigit() or int(s) < 1:
        raise ApiError("page 参数不对")
    return int(s)


def paged(items, page):
    return items[(page - 1) * PAGE:page * PAGE]


def user_of(imei):
    """A user's uid and display name, both derived from the imei."""
    h = hashlib.md5(imei.encode("utf-8")).hexdigest()
    return "u" + h[:8], "听友" + h[:4].upper()


class State:
    def __init__(self, seed):
        self.speakers = seed["speakers"]
        self.names = dict(seed["users"])
        self.names.update({uid: s["nick_name"] for uid, s in self.speakers.items()})
        self.voices = {v["id"]: dict(v, listeners=set(), praisers=set(), downers=set())
                       for v in seed["voices"]}
        self.order = sorted(self.voices, key=int, reverse=True)  # newest first: pre/next
        self.featured = seed["featured"]
        self.reports, self.version = seed["reports"], seed["version"]
        self.filed = []            # (uid, report_id, type, id, time)
        self.history = {}          # uid -> voice ids, newest first
        self.seen = {}             # uid -> reply ids getreply has returned
        self.comments, self.next_cid = {}, 1
        for c in seed["comments"]:
            top = self.add_comment(c["voice"], "0", c["uid"], "", c["content"], c["time"], c["praise"])
            for r in c["replies"]:
                self.add_comment(c["voice"], top["id"], r["uid"], r["to"], r["content"], r["time"], r["praise"])

    # ---- lookups and JSON shapes ----
    def voice(self, vid):
        if vid not in self.voices:
            raise ApiError("音频不存在")
        return self.voices[vid]

    def comment(self, cid):
        if cid not in self.comments:
            raise ApiError("评论不存在")
        return self.comments[cid]

    def replies_of(self, cid):
        return [c for c in self.comments.values() if c["pid"] == cid]

    def add_comment(self, vid, pid, uid, to, content, when, praise=0):
        to_cid = ""
        if pid != "0":  # the comment answered: the target's latest words in this thread
            thread = [self.comments[pid]] + self.replies_of(pid)
            to_cid = ([c["id"] for c in thread if c["uid"] == to] or [pid])[-1]
        c = dict(id=str(self.next_cid), vid=vid, pid=pid, uid=uid, to=to, to_cid=to_cid,
                 content=content, time=when, base=praise, praisers=set())
        self.next_cid += 1
        self.comments[c["id"]] = c
        return c

    def comment_json(self, c, me, with_replies=True):
        replies = self.replies_of(c["id"]) if c["pid"] == "0" else []
        return {"id": c["id"], "pid": c["pid"], "uid": c["uid"], "userName": self.names.get(c["uid"], ""),
                "by_userName": self.names.get(c["to"], "") if c["pid"] != "0" else "",
                "content": c["content"], "dateTime": c["time"],
                "praise_count": str(c["base"] + len(c["praisers"])), "comment_count": str(len(replies)),
                "mePraise": me in c["praisers"],
                "list": [self.comment_json(r, me) for r in replies] if with_replies else []}

    def sort_comments(self, cs, order):  # 1 most praised, 3 newest
        if order == "1":
            cs.sort(key=lambda c: (-self.praises(c), -int(c["id"])))
        elif order == "3":
            cs.sort(key=lambda c: -int(c["id"]))
        else:
            raise ApiError("order 参数不对")
        return cs

    def plays(self, v):
        return v["plays"] + len(v["listeners"])

    def praises(self, x):
        return x.get("praises", x.get("base", 0)) + len(x["praisers"])

    def voice_json(self, v, me, host):
        i = self.order.index(v["id"])
        return {"id": v["id"], "uid": v["uid"], "title": v["title"], "userName": self.names[v["uid"]],
                "userPic": "http://%s/pic/%s.png" % (host, v["uid"]),
                "play_count": str(self.plays(v)), "praise_count": str(self.praises(v)),
                "comment_count": str(sum(c["vid"] == v["id"] for c in self.comments.values())),
                "play_string": "%02d:%02d" % divmod(v["seconds"], 60), "description": v["description"],
                "audio_url": "http://%s/audio/voice_%s.wav" % (host, v["id"]),
                "pre": self.order[i - 1] if i > 0 else "0",
                "next": self.order[i + 1] if i + 1 < len(self.order) else "0",
                "praiseMe": me in v["praisers"], "downMe": me in v["downers"], "played": me in v["listeners"]}

    def replies_to(self, me):  # replies aimed at this user by others, newest first
        return [c for c in reversed(list(self.comments.values()))
                if c["pid"] != "0" and c["to"] == me and c["uid"] != me]

    # ---- the API: each returns the reply's fields; me = the requesting user's uid ----
    def getlist(self, p, me, host):
        page, order, uid = page_of(p), need(p, "order"), p.get("uid", "")
        keys = {"1": lambda v: -int(v["id"]), "2": lambda v: -self.plays(v), "3": lambda v: -self.praises(v)}
        if order not in keys:
            raise ApiError("order 参数不对")
        if uid and uid not in self.speakers:
            raise ApiError("讲师不存在")
        vs = sorted((v for v in self.voices.values() if not uid or v["uid"] == uid), key=keys[order])
        return {"list": [self.voice_json(v, me, host) for v in paged(vs, page)], "total": str(len(vs))}

    def getrowdata(self, p, me, host):
        v = self.voice(p.get("id") or self.featured)
        v["listeners"].add(me)
        h = self.history.setdefault(me, [])
        if v["id"] in h:
            h.remove(v["id"])
        h.insert(0, v["id"])
        return {"data": self.voice_json(v, me, host)}

    def gethistory(self, p, me, host):
        page, ids = page_of(p), self.history.get(me, [])
        return {"list": [self.voice_json(self.voices[i], me, host) for i in paged(ids, page)],
                "total": str(len(ids))}

    def setdown(self, p, me, host):
        self.voice(need(p, "id"))["downers"].add(me)
        return {"msg": "已记录下载"}

    def deldown(self, p, me, host):
        v = self.voice(need(p, "id"))
        if me not in v["downers"]:
            raise ApiError("没有下载过这个音频")
        v["downers"].discard(me)
        return {"msg": "已删除下载"}

    def getcommentlist(self, p, me, host):
        v, page, order = self.voice(need(p, "id")), page_of(p), need(p, "order")
        tops = self.sort_comments([c for c in self.comments.values()
                                   if c["vid"] == v["id"] and c["pid"] == "0"], order)
        return {"list": [self.comment_json(c, me) for c in paged(tops, page)], "total": str(len(tops))}

    def getrowcomment(self, p, me, host):
        c, page, order = self.comment(need(p, "id")), page_of(p), need(p, "order")
        if c["pid"] != "0":
            c = self.comments[c["pid"]]
        replies = self.sort_comments(self.replies_of(c["id"]), order)
        return {"list": {"data": self.comment_json(c, me, False),
                         "list": [self.comment_json(r, me) for r in paged(replies, page)]},
                "total": str(len(replies))}

    def setcomment(self, p, me, host):
        v, pid, content = self.voice(need(p, "id")), need(p, "pid"), need(p, "content").strip()
        if not content:
            raise ApiError("评论内容不能为空")
        if len(content) > 1000:
            raise ApiError("评论太长了，请控制在1000字以内")
        to = ""
        if pid != "0":
            top = self.comment(pid)
            if top["pid"] != "0":  # replies stay flat under their top comment
                top = self.comments[top["pid"]]
            if top["vid"] != v["id"]:
                raise ApiError("评论不属于这个音频")
            pid, to = top["id"], p.get("uid") or top["uid"]
            if to not in self.names:
                raise ApiError("回复的用户不存在")
        c = self.add_comment(v["id"], pid, me, to, content, time.strftime("%Y-%m-%d %H:%M"))
        return {"data": self.comment_json(c, me), "msg": "评论成功"}

    def praise_target(self, p):
        kind, tid = need(p, "type"), need(p, "id")
        if kind == "1":
            return self.voice(tid)
        if kind == "2":
            return self.comment(tid)
        raise ApiError("type 参数不对")

    def setpraise(self, p, me, host):
        x = self.praise_target(p)
        if me in x["praisers"]:
            raise ApiError("你已经赞过了")
        x["praisers"].add(me)
        return {"data": str(self.praises(x)), "msg": "点赞成功"}

    def delpraise(self, p, me, host):
        x = self.praise_target(p)
        if me not in x["praisers"]:
            raise ApiError("你还没有赞过")
        x["praisers"].discard(me)
        return {"data": str(self.praises(x)), "msg": "已取消点赞"}

    def getteacherdata(self, p, me, host):
        uid = need(p, "uid")
        if uid not in self.speakers:
            raise ApiError("讲师不存在")
        vs = [v for v in self.voices.values() if v["uid"] == uid]
        return {"data": {"id": uid, "pic": "http://%s/pic/%s.png" % (host, uid), "nick_name": self.names[uid],
                         "play_count": str(sum(map(self.plays, vs))),
                         "praise_count": str(sum(map(self.praises, vs))),
                         "description": self.speakers[uid]["description"]}}

    def getreport(self, p, me, host):
        return {"data": self.reports}

    def setreport(self, p, me, host):
        rid, tid, kind = need(p, "report_id"), need(p, "id"), need(p, "type")
        if rid not in self.reports:
            raise ApiError("没有这个举报类型")
        self.praise_target(p)  # the reported voice (type 1) or comment (type 2) must exist
        if any(f[0] == me and f[2:4] == (kind, tid) for f in self.filed):
            raise ApiError("你已经举报过了")
        self.filed.append((me, rid, kind, tid, time.strftime("%Y-%m-%d %H:%M")))
        return {"msg": "举报成功"}

    def getreply(self, p, me, host):
        page, rs = page_of(p), self.replies_to(me)
        chunk = paged(rs, page)
        self.seen.setdefault(me, set()).update(r["id"] for r in chunk)
        return {"data": [{"article_id": r["vid"], "title": self.voices[r["vid"]]["title"],
                          "userName": self.names.get(r["uid"], ""), "by_userName": self.names.get(r["to"], ""),
                          "content": r["content"], "dateTmp": r["time"],
                          "parent": self.comment_json(self.comments[r["to_cid"]], me, False)} for r in chunk],
                "total": str(len(rs))}

    def checknewreply(self, p, me, host):
        seen = self.seen.get(me, set())
        return {"data": str(sum(r["id"] not in seen for r in self.replies_to(me)))}

    def check(self, p, me, host):
        if need(p, "type") != "1":
            raise ApiError("type 参数不对")
        return {"data": self.version}


PATHS = ("article/getlist article/getrowdata article/gethistory article/setdown article/deldown "
         "comment/getcommentlist comment/getrowcomment comment/setcomment comment/setpraise "
         "comment/delpraise user/getteacherdata other/getreport other/setreport user/getreply "
         "user/checknewreply apiUpdate/check").split()
ROUTES = {path: getattr(State, path.split("/")[1]) for path in PATHS}  # a trailing "/" is ignored
STATE = State(json.loads(Path(__file__).with_name("api_data.json").read_text("utf-8")))
AUDIO = {}


def wav(vid, seconds):
    """A voice's audio: a soft two-note tone, continuous phase, deterministic bytes."""
    if vid not in AUDIO:
        f1 = 196.0 + 22 * (int(vid) % 9)
        out, phase = bytearray(), 0.0
        for i in range(RATE * seconds):
            phase += 2 * math.pi * (f1 if (i // (RATE // 2)) % 2 == 0 else f1 * 1.5) / RATE
            out.append(128 + int(40 * math.sin(phase)))
        AUDIO[vid] = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(out), b"WAVE", b"fmt ", 16, 1, 1,
                                 RATE, RATE, 1, 8, b"data", len(out)) + bytes(out)
    return AUDIO[vid]


def png(rgb, n=48):
    """A small solid-colour PNG."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    raw = b"".join(b"\x00" + bytes(rgb) * n for _ in range(n))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Server(ThreadingHTTPServer):
    request_queue_size = 64


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ObrevanStub/1.0"

    def do_GET(self):
        self.safely()

    def do_POST(self):
        self.safely()

    def do_HEAD(self):
        self.safely(head=True)

    def safely(self, head=False):
        try:
            self.route(head)
        except ApiError as e:
            self.reply(200, "false", str(e), head=head)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True  # the client went away (e.g. a player seeking)
        except Exception as e:  # a bug or a malformed request: tell the client as a server error
            self.reply(500, "false", "服务器异常: %r" % e, head=head)

    def send(self, code, body, ctype, headers=(), head=False):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def reply(self, code, status, error="", msg="", data=None, list=None, total="0", head=False):
        body = json.dumps({"status": status, "error": error, "msg": msg or error, "data": data,
                           "list": list, "total": total}, ensure_ascii=False).encode("utf-8")
        self.send(code, body, "application/json; charset=utf-8", head=head)

    def route(self, head=False):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if self.command == "POST":
            form = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            p.update({k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()})
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
        m = re.fullmatch(r"audio/voice_(\d+)\.wav", path)
        if m and m[1] in STATE.voices:
            return self.ranged(wav(m[1], STATE.voices[m[1]]["seconds"]), "audio/wav", head)
        m = re.fullmatch(r"pic/(\d+)\.png", path)
        if m and m[1] in STATE.speakers:
            return self.send(200, png(STATE.speakers[m[1]]["color"]), "image/png", head=head)
        if path not in ROUTES:
            return self.reply(404, "false", "没有这个接口: /" + path, head=head)
        if head:
            return self.send(405, b"", "text/plain", [("Allow", "GET, POST")], head=True)
        uid, name = user_of(need(p, "imei"))
        with LOCK:
            STATE.names.setdefault(uid, name)
            out = ROUTES[path](STATE, p, uid, host)
        self.reply(200, "true", msg=out.pop("msg", "成功"), **out)

    def ranged(self, body, ctype, head):
        size, rng = len(body), self.headers.get("Range", "")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip())
        if not m or m[1] + m[2] == "" or (m[1] and m[2] and int(m[2]) < int(m[1])):
            return self.send(200, body, ctype, [("Accept-Ranges", "bytes")], head)  # no/unusable Range
        if m[1]:
            start, end = int(m[1]), min(int(m[2]) if m[2] else size - 1, size - 1)
        else:
            start, end = max(0, size - int(m[2])), size - 1
        if start >= size or (not m[1] and int(m[2]) == 0):
            return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % size)], head)
        self.send(206, body[start:end + 1], ctype,
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))], head)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8800
    server = Server(("127.0.0.1", port), Handler)
    print("backend stand-in on http://127.0.0.1:%d/" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
