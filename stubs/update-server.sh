#!/usr/bin/env bash
# Stand-in for the update server: makes a newer release of this app (an APK of app.dortera.tv
# built with aapt from the project's own manifest and resources), writes descargas/latest.json
# for it and serves the folder on 127.0.0.1 with python3 -m http.server until stopped.
# Usage (from the project root): bash stubs/update-server.sh [versionCode] [versionName] [port]
set -euo pipefail
code="${1:-3}"; name="${2:-1.2.0}"; port="${3:-8000}"
root="target/update-server"; apk="iptv-play-$name.apk"
mkdir -p "$root/descargas"
aapt package -f --replace-version --version-code "$code" --version-name "$name" \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$root/descargas/$apk"
sha="$(sha256sum "$root/descargas/$apk" | cut -d' ' -f1)"
printf '{"versionCode": %s, "versionName": "%s", "apk": "%s", "sha256": "%s"}\n' \
    "$code" "$name" "$apk" "$sha" > "$root/descargas/latest.json"
cat "$root/descargas/latest.json"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$root"
