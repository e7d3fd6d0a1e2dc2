#!/usr/bin/env bash
# Vor dem Kompilieren: AARs entpacken (classes.jar nach target/classes), R-Klassen und
# Ressourcen-APK mit aapt erzeugen, Schlüssel und Zertifikat für den Server-Ersatz in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*.aar; do
	d=$T/aar/$(basename "$aar" .aar)
	rm -rf "$d"; mkdir -p "$d"
	unzip -q -o "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		RES+=(-S "$d/res")
		PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${PKGS[*]}")" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F $T/SchwedenApp.ap_

if [ ! -f $T/vendor-trust.p12 ]; then
	keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.vendor.example \
		-ext SAN=dns:login.vendor.example,dns:push20.vendor.example,dns:push20.example,dns:localhost \
		-keystore $T/vendor-server.p12 -storetype PKCS12 -storepass vendorstub -keypass vendorstub
	keytool -exportcert -alias vendor -keystore $T/vendor-server.p12 -storepass vendorstub -file $T/vendor.cer
	keytool -importcert -noprompt -alias vendor -file $T/vendor.cer -keystore $T/vendor-trust.p12 -storetype PKCS12 -storepass vendorstub
fi
