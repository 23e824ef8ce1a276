#!/bin/bash
# Unpacks the Android libraries (.aar), puts their classes where javac and Robolectric find them,
# and compiles the app's resources with Debian's aapt into R classes and a resource package.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/android $T/generated-sources/r $T/generated-test-resources/com/android/tools

# Resource directories, consumers before their dependencies
ORDER="material appcompat appcompat-resources fragment activity recyclerview viewpager2 viewpager
 coordinatorlayout drawerlayout cardview transition vectordrawable-animated vectordrawable customview
 legacy-support-core-utils loader localbroadcastmanager cursoradapter documentfile print
 lifecycle-runtime lifecycle-viewmodel lifecycle-livedata lifecycle-livedata-core core-runtime savedstate
 core versionedparcelable interpolator annotation-experimental exifinterface dexter acra play-services-tasks
 play-services-base play-services-basement"

SUM=$(cat $T/aar-files/*.aar | md5sum | cut -d' ' -f1)
if [ "$(cat $T/aar/.sum 2>/dev/null)" != "$SUM" ]; then
    rm -rf $T/aar && mkdir -p $T/aar
    for f in $T/aar-files/*.aar; do
        n=$(basename "$f" .aar)
        mkdir -p "$T/aar/$n"
        (cd "$T/aar/$n" && jar xf "../../aar-files/$n.aar")
    done
    echo "$SUM" > $T/aar/.sum
fi

# Library classes go where javac and Robolectric find them; ACRA and Glide still name the old
# support library, pointed at androidx on the way
for d in $T/aar/*/; do
    n=$(basename "$d")
    case "$n" in monitor|espresso-idling-resource) continue;; esac
    if [ -f "$d/classes.jar" ] && [ ! -f "$d/.extracted" ]; then
        if [ "$n" = acra ]; then
            java scripts/Jetify.java "$d/classes.jar" $T/classes
        else
            (cd $T/classes && jar xf "../aar/$n/classes.jar")
            rm -rf $T/classes/META-INF
        fi
        touch "$d/.extracted"
    fi
done
if [ ! -f $T/classes/com/bumptech/glide/Glide.class ]; then
    java scripts/Jetify.java $T/jar-files/glide.jar $T/classes
fi
# Apache HttpClient as the app has it, repackaged under com.elvalio.http
if [ ! -f $T/classes/com/elvalio/http/impl/client/DefaultHttpClient.class ]; then
    for j in httpcore httpclient; do java scripts/Jetify.java $T/jar-files/$j.jar $T/classes; done
fi

RES_ARGS=(-S src/main/res)
PKGS=()
for n in $ORDER; do
    d=$T/aar/$n
    [ -d "$d" ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES_ARGS+=(-S "$d/res")
    fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK_RES" --extra-packages "$EXTRA" \
    -J $T/generated-sources/r --output-text-symbols $T/android -F $T/android/resources.ap_

ROOT=$(pwd)
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$T/android/resources.ap_
android_custom_package=com.elvalio.mobiledialer.voiz.ice_cool_new
PROPS
