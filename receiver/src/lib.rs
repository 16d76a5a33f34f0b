//! receiver: relight's native library. MainActivity hands it each user or app action and each 27-byte
//! Bluetooth LE payload through RustBridge; it answers with the content message (JSON) that the app shows,
//! or null when there is nothing to show.
//!
//! The payload:
//!
//! | byte    | meaning                                          |
//! |---------|--------------------------------------------------|
//! | 0       | protocol version: 1                              |
//! | 1       | content type: 0 Color, 1 Image, 2 Debug          |
//! | 2, 3, 4 | red, green, blue of the background               |
//! | 5       | effects: bit 0 led (torch), bit 1 vibration      |
//! | 6       | image number n, shown as "<n>.png" (Image only)  |
//! | 7       | image alpha, 0 to 255 (Image only)               |
//! | 8 to 25 | reserved, sent as 0, ignored                     |
//! | 26      | checksum: XOR of bytes 0 to 25                   |

use std::ffi::{c_char, c_void, CStr, CString};
use std::mem::transmute;
use std::ptr::null_mut;
use std::sync::Mutex;

type Env = *mut *const *const c_void;
type JObject = *mut c_void;

// Indices into the JNIEnv function table.
const NEW_STRING_UTF: usize = 167;
const GET_STRING_UTF_CHARS: usize = 169;
const RELEASE_STRING_UTF_CHARS: usize = 170;
const GET_DIRECT_BUFFER_ADDRESS: usize = 230;
const GET_DIRECT_BUFFER_CAPACITY: usize = 231;

const PAYLOAD_SIZE: usize = 27;

/// The last valid payload, how many times it came in a row and the sum of their rssi.
struct Proof {
    last: [u8; PAYLOAD_SIZE],
    count: u32,
    rssi_sum: i64,
}

static PROOF: Mutex<Proof> = Mutex::new(Proof { last: [0; PAYLOAD_SIZE], count: 0, rssi_sum: 0 });

fn answer_action(action: &str) -> Option<String> {
    let (bluetooth, button) = match action {
        "first_start" => (false, Some("start")),
        "start" | "bluetooth_timeout" => (true, None),
        "bluetooth_disabled" => (false, Some("openBluetoothSettings")),
        _ => return None,
    };
    let buttons = button.map_or(String::new(), |button| {
        format!(r#"{{"x": 10, "y": 75, "width": 80, "height": 15, "action": "{button}"}}"#)
    });
    Some(format!(
        r#"{{"bluetooth": {bluetooth}, "effect": {{"led": false, "vibration": false}}, "content": {{"type": "Image", "filename": "{action}.png", "alpha": 255, "red": 0, "green": 0, "blue": 0, "buttons": [{buttons}]}}}}"#
    ))
}

fn parse_payload(payload: &[u8], rssi: i32) -> Option<String> {
    let p: [u8; PAYLOAD_SIZE] = payload.get(..PAYLOAD_SIZE)?.try_into().ok()?;
    if p[0] != 1 || p[26] != p[..26].iter().fold(0, |sum, byte| sum ^ byte) {
        return None;
    }
    let kind = match p[1] {
        0 => "Color",
        1 => "Image",
        2 => "Debug",
        _ => return None,
    };
    let mut proof = PROOF.lock().unwrap();
    if proof.count > 0 && proof.last == p {
        proof.count += 1;
        proof.rssi_sum += rssi as i64;
    } else {
        *proof = Proof { last: p, count: 1, rssi_sum: rssi as i64 };
    }
    let image = if kind == "Image" {
        format!(r#", "filename": "{}.png", "alpha": {}"#, p[6], p[7])
    } else {
        String::new()
    };
    Some(format!(
        r#"{{"bluetooth": true, "effect": {{"led": {}, "vibration": {}}}, "content": {{"type": "{kind}", "red": {}, "green": {}, "blue": {}{image}}}, "proven": {}, "rssi_avg": {}}}"#,
        p[5] & 1 != 0,
        p[5] & 2 != 0,
        p[2],
        p[3],
        p[4],
        proof.count,
        proof.rssi_sum as f64 / proof.count as f64
    ))
}

unsafe fn function(env: Env, index: usize) -> *const c_void {
    *(*env).add(index)
}

unsafe fn read_string(env: Env, string: JObject) -> Option<String> {
    if string.is_null() {
        return None;
    }
    let get: extern "system" fn(Env, JObject, *mut u8) -> *const c_char = transmute(function(env, GET_STRING_UTF_CHARS));
    let release: extern "system" fn(Env, JObject, *const c_char) = transmute(function(env, RELEASE_STRING_UTF_CHARS));
    let chars = get(env, string, null_mut());
    if chars.is_null() {
        return None;
    }
    let text = CStr::from_ptr(chars).to_string_lossy().into_owned();
    release(env, string, chars);
    Some(text)
}

unsafe fn new_string(env: Env, text: Option<String>) -> JObject {
    match text.and_then(|text| CString::new(text).ok()) {
        Some(text) => {
            let new: extern "system" fn(Env, *const c_char) -> JObject = transmute(function(env, NEW_STRING_UTF));
            new(env, text.as_ptr())
        }
        None => null_mut(),
    }
}

#[no_mangle]
pub unsafe extern "system" fn Java_de_wellavel_relight_RustBridge_action(env: Env, _this: JObject, action: JObject) -> JObject {
    let answer = read_string(env, action).and_then(|action| answer_action(&action));
    new_string(env, answer)
}

#[no_mangle]
pub unsafe extern "system" fn Java_de_wellavel_relight_RustBridge_parsePayload(
    env: Env,
    _this: JObject,
    _uuid: JObject,
    rssi: i32,
    buf: JObject,
) -> JObject {
    let address: extern "system" fn(Env, JObject) -> *const u8 = transmute(function(env, GET_DIRECT_BUFFER_ADDRESS));
    let capacity: extern "system" fn(Env, JObject) -> i64 = transmute(function(env, GET_DIRECT_BUFFER_CAPACITY));
    let data = address(env, buf);
    let size = capacity(env, buf);
    if data.is_null() || size < 0 {
        return null_mut();
    }
    new_string(env, parse_payload(std::slice::from_raw_parts(data, size as usize), rssi))
}
