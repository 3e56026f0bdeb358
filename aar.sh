#!/bin/bash
# Does here what the Android Gradle plugin would: puts the AARs' classes on the class path, runs
# aapt over the app's and the AARs' resources (R and a resource apk) and points Robolectric at them.
set -e
cd target
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes -x META-INF/\*
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|' "$dir"/res/values/*.xml
        res+=(-S "$dir/res")
        packages+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
    fi
done
mkdir -p r test-classes/com/android/tools
aapt package -f -m -J r -F app.apk -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.apk" \
    "$(cd ../src/main && pwd)/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
