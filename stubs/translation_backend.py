#!/usr/bin/env python3
"""Stand-in for the translation backend that cn.zenbemex.yueliao.core.TranslationClient talks to.

The real service cannot be had here. This one answers the two calls the client makes, on this
machine only, and works its answers out of the request with a small glossary of its own:

  POST /device     -> 200 {"token": "..."}, a new token each time.
  POST /translate  -> with "authorization: Bearer <token>" and TranslateRequest.toJson()'s body:
                      401 for a token it did not issue, 400 {"message": ...} for a body it cannot
                      use, else 200 text/event-stream: "delta" events with {"text": ...} pieces, then
                      "done" with {"translation", "alternatives", "address", "romanization_hint"}.

Chinese is translated word by word, longest glossary match first; what the glossary lacks is passed
through. Into Vietnamese, 你/我 become the request's pronoun/self_pronoun (bạn/tôi without them), the
formal and business tones end the sentence with "ạ", the south gets its own forms, and a Chinese-
character reading of the result comes as romanization_hint. Out of Vietnamese, the address is read
from the text: the first pronoun the writer uses is the author, the next different one the reader.

Usage: python3 stubs/translation_backend.py [PORT]   (0 or nothing: a free port)
It prints "listening on http://127.0.0.1:PORT"; point Settings.backendURL at that address.
"""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Chinese -> Vietnamese. {you}/{me} are the pronouns; a pair is (north, south).
ZH_VI = {
    "你好": "chào {you}", "谢谢": ("cảm ơn {you}", "cám ơn {you}"), "再见": "tạm biệt",
    "对不起": "xin lỗi", "没关系": "không sao", "晚安": "chúc ngủ ngon", "我们": "chúng ta",
    "我爱你": "{me} yêu {you}", "想你": "nhớ {you}", "想念": "nhớ", "我": "{me}", "你": "{you}", "爱": "yêu",
    "想": "muốn", "吃饭": "ăn cơm", "了吗": "chưa", "吗": "không", "今天": "hôm nay",
    "明天": "ngày mai", "晚上": "buổi tối", "一起": "cùng nhau", "喜欢": "thích", "很": "rất",
    "漂亮": "đẹp", "朋友": "bạn bè", "中国": "Trung Quốc", "越南": "Việt Nam", "人": "người",
    "是": "là", "去": "đi", "哪里": "đâu", "什么": "gì", "做": "làm", "在": "đang",
    "工作": "làm việc", "多少钱": "bao nhiêu tiền", "好": "tốt", "不": "không", "有": "có",
    "的": "", "了": "rồi",
}
# Chinese -> English.
ZH_EN = {
    "你好": "hello", "谢谢": "thank you", "再见": "goodbye", "对不起": "sorry", "晚安": "good night",
    "我们": "we", "我爱你": "I love you", "想你": "miss you", "我": "I", "你": "you", "爱": "love",
    "吃饭": "eat", "今天": "today", "明天": "tomorrow", "一起": "together", "喜欢": "like",
    "很": "very", "漂亮": "beautiful", "朋友": "friend", "中国": "China", "越南": "Vietnam",
    "是": "is", "去": "go", "什么": "what", "工作": "work", "好": "good", "不": "not", "的": "",
}
# Vietnamese pronouns, longest first (as cn.zenbemex.yueliao.core.Pronoun spells them).
PRONOUNS = ["mọi người", "anh", "chị", "em", "bạn", "ông", "bà", "chú", "cô", "cháu", "tôi", "mình",
            "bố", "mẹ", "ba", "má", "con", "cậu", "bác"]
# Vietnamese syllables read with Chinese characters.
READINGS = {
    "chào": "早", "anh": "安", "em": "燕", "bạn": "班", "tôi": "堆", "chị": "之", "cảm": "感",
    "cám": "甘", "ơn": "恩", "tạm": "担", "biệt": "别", "xin": "新", "lỗi": "磊", "yêu": "妖",
    "nhớ": "呢", "chúng": "中", "ta": "达", "ăn": "安", "cơm": "跟", "chưa": "遮", "không": "空",
    "hôm": "轰", "nay": "乃", "ngày": "奈", "mai": "埋", "cùng": "共", "nhau": "鸟", "thích": "替",
    "rất": "热", "đẹp": "叠", "người": "额", "là": "拉", "đi": "低", "gì": "急", "làm": "蓝",
    "việt": "越", "nam": "南", "trung": "中", "quốc": "国", "ạ": "阿", "mình": "明", "cô": "姑",
    "chú": "竹", "ông": "翁", "bà": "巴", "con": "关", "tốt": "岁", "có": "果", "muốn": "闷",
}
PUNCT_ZH_TO_LATIN = {"，": ",", "。": ".", "？": "?", "！": "!", "、": ",", "：": ":", "；": ";"}
DIRECTIONS = {"zh-vi", "vi-zh", "zh-en", "en-zh"}

tokens = set()


def from_chinese(text, glossary, pick):
    """Longest glossary match first; punctuation becomes Latin, anything unknown passes through."""
    words, i = [], 0
    while i < len(text):
        for size in range(min(6, len(text) - i), 0, -1):
            piece = text[i:i + size]
            if piece in glossary:
                value = pick(glossary[piece])
                if value:
                    words.append(value)
                i += size
                break
        else:
            ch = text[i]
            if ch in PUNCT_ZH_TO_LATIN and words:
                words[-1] += PUNCT_ZH_TO_LATIN[ch]
            elif not ch.isspace():
                if words and not words[-1][-1:] in ",.?!:;" and is_han(words[-1][-1]) and is_han(ch):
                    words[-1] += ch
                else:
                    words.append(ch)
            i += 1
    return " ".join(words)


def is_han(ch):
    return "\u4e00" <= ch <= "\u9fff" or "\u3400" <= ch <= "\u4dbf"


def capitalize(text):
    return text[:1].upper() + text[1:]


def to_vietnamese(req):
    region = req.get("region")
    you = req.get("pronoun") or "bạn"
    me = req.get("self_pronoun") or "tôi"

    def pick(value):
        if isinstance(value, tuple):
            value = value[1] if region == "south" else value[0]
        return value.replace("{you}", you).replace("{me}", me)

    out = from_chinese(req["text"], ZH_VI, pick)
    if req.get("tone") in ("formal", "business"):
        m = re.match(r"^(.*?)([.?!]*)$", out)
        out = m.group(1) + " ạ" + m.group(2)
    return capitalize(out)


def reading(vietnamese):
    syllables = re.findall(r"[^\W\d_]+", vietnamese.lower())
    return " ".join(READINGS.get(s, s) for s in syllables)


def split_words(text):
    return re.findall(r"[^\W\d_]+|[^\w\s]", text.lower())


def from_latin(text, glossary, pronoun_for):
    """Words matched against the glossary read backwards, longest phrase first."""
    reverse = {}
    for zh, value in glossary.items():
        for latin in (value if isinstance(value, tuple) else (value,)):
            if latin and "{" not in latin:
                reverse.setdefault(tuple(split_words(latin)), zh)
    words, out, i = split_words(text), [], 0
    while i < len(words):
        for size in range(min(4, len(words) - i), 0, -1):
            phrase = tuple(words[i:i + size])
            if pronoun_for and " ".join(phrase) in pronoun_for:
                out.append(pronoun_for[" ".join(phrase)])
                break
            if phrase in reverse:
                out.append(reverse[phrase])
                break
        else:
            size = 1
            w = words[i]
            out.append({",": "，", ".": "。", "?": "？", "!": "！"}.get(w, w))
        i += size
    return "".join(out)


def detect_address(text):
    """The first pronoun is the writer's own (author); the next different one is the reader's."""
    found, lower = [], " " + " ".join(split_words(text)) + " "
    for m in re.finditer(r"(?<= )(%s)(?= )" % "|".join(re.escape(p) for p in PRONOUNS), lower):
        if m.group(1) not in found:
            found.append(m.group(1))
    return {"author": found[0], "reader": found[1]} if len(found) >= 2 else None


def translate(req):
    direction, text = req["direction"], req["text"]
    if direction == "zh-vi":
        out = to_vietnamese(req)
        return {"translation": out, "alternatives": [], "address": None, "romanization_hint": reading(out)}
    if direction == "zh-en":
        out = capitalize(from_chinese(text, ZH_EN, lambda v: v))
        return {"translation": out, "alternatives": [], "address": None, "romanization_hint": None}
    if direction == "vi-zh":
        address = detect_address(text)
        roles = {address["author"]: "我", address["reader"]: "你"} if address else {}
        return {"translation": from_latin(text, ZH_VI, roles), "alternatives": [], "address": address,
                "romanization_hint": None}
    return {"translation": from_latin(text, ZH_EN, {}), "alternatives": [], "address": None,
            "romanization_hint": None}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("content-length") or 0))
        if self.path.endswith("/device"):
            token = uuid.uuid4().hex
            tokens.add(token)
            return self.send_json(200, {"token": token})
        if not self.path.endswith("/translate"):
            return self.send_json(404, {"message": "没有这个接口"})
        auth = self.headers.get("authorization", "")
        if not auth.startswith("Bearer ") or auth[len("Bearer "):] not in tokens:
            return self.send_json(401, {})
        try:
            req = json.loads(raw.decode())
        except ValueError:
            return self.send_json(400, {"message": "请求格式不对"})
        if not isinstance(req, dict) or req.get("direction") not in DIRECTIONS:
            return self.send_json(400, {"message": "不支持这个翻译方向"})
        if not str(req.get("text", "")).strip():
            return self.send_json(400, {"message": "没有要翻译的文字"})
        result = translate(req)
        self.send_response(200)
        self.send_header("content-type", "text/event-stream")
        self.end_headers()
        for piece in re.findall(r"\S+\s*", result["translation"]) or [result["translation"]]:
            self.event("delta", {"text": piece})
        self.event("done", result)

    def event(self, name, body):
        self.wfile.write(("event: %s\ndata: %s\n\n" % (name, json.dumps(body, ensure_ascii=False))).encode())
        self.wfile.flush()

    def log_message(self, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
