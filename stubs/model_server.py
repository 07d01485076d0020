#!/usr/bin/env python3
"""Stand-in for the AI model services FastRemote's assistant talks to (OpenAI Chat Completions and
Responses, OpenAI-compatible services, Ollama, Gemini generateContent), serving one model, "echo".

It answers from the request itself: it echoes the last user text, and when that text names one of
the tools the request offers, it asks for a call of that tool (its text after the tool name fills the
first string argument), then reports the tool's result once it comes back. Streaming requests get
server-sent events. Gemini calls carry a thought signature that must come back, and tool results
must answer a call the model made, as the real services check.

Run: python3 stubs/model_server.py [port]   (port 0 or none: a free one; the address is printed)
Base URLs: http://127.0.0.1:PORT/v1 (OpenAI shapes), http://127.0.0.1:PORT/v1beta (Gemini).
"""
import base64
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODEL = "echo"


def named_tool(text, names):
    """The tool named first in the text, and the text after its name."""
    found = [(m.start(), name, m.end()) for name in names for m in [re.search(r"\b%s\b" % re.escape(name), text)] if m]
    if not found:
        return None, ""
    _, name, end = min(found)
    return name, text[end:].strip()


def arguments(schema, rest):
    """Arguments for the required properties: the rest of the user text for the first string, else empty values."""
    values, used, required = {}, False, (schema or {}).get("required", [])
    for name, prop in (schema or {}).get("properties", {}).items():
        types = prop.get("type", "string")
        types = types if isinstance(types, list) else [types]
        if name not in required and not ("string" in types and rest and not used):
            continue
        if "enum" in prop:
            values[name] = rest if rest in prop["enum"] else prop["enum"][0]
        elif "string" in types and rest and not used:
            values[name], used = rest, True
        elif "null" in types:
            values[name] = None
        elif "boolean" in types:
            values[name] = False
        elif "array" in types:
            values[name] = [rest] if rest else []
        elif "integer" in types or "number" in types:
            values[name] = 0
        else:
            values[name] = ""
    return values


def words(text):
    """The text cut into streaming deltas."""
    return re.findall(r"\S+\s*|\s+", text) or [""]


def echo(text):
    return "Echo: " + text


def tool_report(results):
    return "\n".join("%s returned %s" % (name, output[:2000]) for name, output in results)


def text_of(content):
    if isinstance(content, str):
        return content
    return "".join(part.get("text", "") for part in content or [] if isinstance(part, dict))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, value):
        body = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, status, message):
        self.send(status, {"error": {"message": message, "code": status}})

    def events(self, events):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        for event in events:
            self.wfile.write(b"data: " + (event if isinstance(event, bytes) else json.dumps(event).encode()) + b"\n\n")
            self.wfile.flush()
        self.close_connection = True

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/api/tags"):
            self.send(200, {"models": [{"name": MODEL}]})
        elif path.endswith("/models") and "/v1beta" in path:
            self.send(200, {"models": [{"name": "models/" + MODEL,
                                        "supportedGenerationMethods": ["generateContent", "streamGenerateContent"]}]})
        elif path.endswith("/models"):
            self.send(200, {"object": "list", "data": [{"id": MODEL, "object": "model"}]})
        else:
            self.fail(404, "Unknown path " + path)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        path = self.path.split("?")[0]
        try:
            if path.endswith("/chat/completions"):
                self.chat(body)
            elif path.endswith("/responses"):
                self.openai_responses(body)
            elif ":generateContent" in path or ":streamGenerateContent" in path:
                self.gemini(body, ":streamGenerateContent" in path)
            else:
                self.fail(404, "Unknown path " + path)
        except ValueError as invalid:
            self.fail(400, str(invalid))

    def chat(self, body):
        messages = body.get("messages", [])
        calls = {call["id"]: call["function"]["name"] for m in messages for call in m.get("tool_calls") or []}
        results = []
        for message in messages[::-1]:
            if message.get("role") != "tool":
                break
            if message.get("tool_call_id") not in calls:
                raise ValueError("Tool message answers no tool call: %s" % message.get("tool_call_id"))
            results.insert(0, (calls[message["tool_call_id"]], text_of(message.get("content"))))
        user = next((text_of(m.get("content")) for m in messages[::-1] if m.get("role") == "user"), "")
        tools = {t["function"]["name"]: t["function"] for t in body.get("tools", [])}
        name, rest = (None, "") if results else named_tool(user, tools)
        call = None
        if name:
            call = {"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
                    "function": {"name": name, "arguments": json.dumps(arguments(tools[name].get("parameters"), rest))}}
        text = "" if call else tool_report(results) if results else echo(user)
        reasoning = "Reasoning (%s) about %d characters" % (body["reasoning_effort"], len(user)) \
            if body.get("reasoning_effort") else ""
        if not body.get("stream"):
            message = {"role": "assistant", "content": text or None}
            if reasoning:
                message["reasoning_content"] = reasoning
            if call:
                message["tool_calls"] = [call]
            self.send(200, {"object": "chat.completion", "model": body.get("model"), "choices": [
                {"index": 0, "message": message, "finish_reason": "tool_calls" if call else "stop"}]})
            return
        events = [{"choices": [{"index": 0, "delta": {"reasoning_content": part}}]} for part in words(reasoning) if part]
        events += [{"choices": [{"index": 0, "delta": {"content": part}}]} for part in words(text) if part]
        if call:
            arguments_text = call["function"]["arguments"]
            events.append({"choices": [{"index": 0, "delta": {"tool_calls": [
                {"index": 0, "id": call["id"], "type": "function",
                 "function": {"name": name, "arguments": arguments_text[:len(arguments_text) // 2]}}]}}]})
            events.append({"choices": [{"index": 0, "delta": {"tool_calls": [
                {"index": 0, "function": {"arguments": arguments_text[len(arguments_text) // 2:]}}]}}]})
        events.append({"choices": [{"index": 0, "delta": {}, "finish_reason": "tool_calls" if call else "stop"}]})
        self.events(events + [b"[DONE]"])

    def openai_responses(self, body):
        items = body.get("input", [])
        calls = {item["call_id"]: item["name"] for item in items if item.get("type") == "function_call"}
        results = []
        for item in items[::-1]:
            if item.get("type") != "function_call_output":
                break
            if item.get("call_id") not in calls:
                raise ValueError("No tool call found for function call output with call_id %s" % item.get("call_id"))
            results.insert(0, (calls[item["call_id"]], item.get("output", "")))
        user = next((text_of(i.get("content")) for i in items[::-1] if i.get("role") == "user"), "")
        tools = {t["name"]: t for t in body.get("tools", [])}
        name, rest = (None, "") if results else named_tool(user, tools)
        output = []
        summary = body.get("reasoning", {}).get("summary") and "Reasoning about %d characters" % len(user)
        if summary:
            output.append({"type": "reasoning", "id": "rs_" + uuid.uuid4().hex[:12],
                           "summary": [{"type": "summary_text", "text": summary}]})
        if name:
            output.append({"type": "function_call", "id": "fc_" + uuid.uuid4().hex[:12], "status": "completed",
                           "call_id": "call_" + uuid.uuid4().hex[:12], "name": name,
                           "arguments": json.dumps(arguments(tools[name].get("parameters"), rest))})
        text = "" if name else tool_report(results) if results else echo(user)
        if text:
            output.append({"type": "message", "id": "msg_" + uuid.uuid4().hex[:12], "role": "assistant",
                           "status": "completed", "content": [{"type": "output_text", "text": text}]})
        response = {"id": "resp_" + uuid.uuid4().hex[:12], "object": "response", "status": "completed",
                    "model": body.get("model"), "output": output}
        if not body.get("stream"):
            self.send(200, response)
            return
        events = [{"type": "response.created", "response": dict(response, status="in_progress", output=[])}]
        events += [{"type": "response.reasoning_summary_text.delta", "delta": p} for p in words(summary or "") if p]
        events += [{"type": "response.output_text.delta", "delta": p} for p in words(text) if p]
        events += [{"type": "response.output_item.done", "item": item} for item in output]
        self.events(events + [{"type": "response.completed", "response": response}])

    def gemini(self, body, stream):
        contents = body.get("contents", [])
        last = contents[-1] if contents else {"parts": []}
        results = [(p["functionResponse"]["name"], json.dumps(p["functionResponse"].get("response")))
                   for p in last.get("parts", []) if "functionResponse" in p]
        if results:
            asked = [p for p in (contents[-2] if len(contents) > 1 else {}).get("parts", []) if "functionCall" in p]
            if not asked or any(p.get("thoughtSignature") != signature(p["functionCall"]["name"]) for p in asked):
                raise ValueError("Function call is missing a thought_signature")
        user = next((text_of(c.get("parts")) for c in contents[::-1]
                     if c.get("role") == "user" and text_of(c.get("parts"))), "")
        tools = {d["name"]: d for t in body.get("tools", []) for d in t.get("functionDeclarations", [])}
        name, rest = (None, "") if results else named_tool(user, tools)
        text = "" if name else tool_report(results) if results else echo(user)
        parts = [{"text": part} for part in (words(text) if stream else [text]) if part]
        if name:
            declaration = tools[name]
            parts.append({"functionCall": {"name": name, "args": arguments(
                declaration.get("parametersJsonSchema") or declaration.get("parameters"), rest)},
                "thoughtSignature": signature(name)})
        chunks = [{"candidates": [{"content": {"role": "model", "parts": [part]}, "index": 0}]} for part in parts]
        if not stream:
            self.send(200, {"candidates": [{"content": {"role": "model", "parts": parts}, "finishReason": "STOP"}]})
        else:
            self.events(chunks or [{"candidates": [{"content": {"role": "model", "parts": []}, "finishReason": "STOP"}]}])


def signature(name):
    return base64.b64encode(("signed:" + name).encode()).decode()


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("model stand-in listening on http://127.0.0.1:%d (OpenAI base /v1, Gemini base /v1beta)"
          % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
