#!/usr/bin/env bash
# Stand-in for the app's conf server: serves the files under www/ on port 18080, so that both conf
# URLs of the boot file's web hosts (conf A, /no/conf4.php, and conf B, the CDN's output file for
# app no 11, version 1.0, confVer 1) answer with the conf text (the asset conf, linked).
cd "$(dirname "$0")/www" && exec python3 -m http.server 18080 --bind 127.0.0.1
