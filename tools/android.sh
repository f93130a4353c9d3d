#!/usr/bin/env bash
# Maven's Android step (called by the pom in generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aar, builds the app's resources with aapt, keeps the
# libraries' R.java as sources and writes the classpaths and Robolectric's test_config.properties.
set -euo pipefail
base=$1
t=$base/target
aar=$t/aar
gen=$t/generated-sources/aapt
rm -rf "$aar/x" "$aar/res" "$gen"
mkdir -p "$aar/x" "$aar/res" "$aar/assets" "$gen" "$t/test-classes/com/android/tools"

main_cp=(); test_cp=(); res=(); pkgs=()
for f in "$aar"/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$aar/x/$n
  unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'assets/*' || [ $? -eq 11 ]
  jars=()
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  [ -f "$aar/main/$n.aar" ] && main_cp+=("${jars[@]}")
  test_cp+=("${jars[@]}")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads API 29 resources: drop lStar (API 31) and spell out the <id> shorthand
    (cd "$d/res" && find . -type f) | while read -r r; do
      mkdir -p "$(dirname "$aar/res/$n/$r")"
      case "$r" in
        *.xml) grep -v 'android:lStar' "$d/res/$r" | sed 's/<id name=/<item type="id" name=/g' > "$aar/res/$n/$r" ;;
        *) cp "$d/res/$r" "$aar/res/$n/$r" ;;
      esac
    done
    [ -d "$aar/res/$n" ] && res+=(-S "$aar/res/$n")
  fi
done

aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# the app's own R.java is the committed one
rm -rf "$gen/dev"

{
  echo "aar.main.cp=$(IFS=:; echo "${main_cp[*]}")"
  echo "aar.test.cp=$(IFS=:; echo "${test_cp[*]}")"
  echo "aar.test.csv=$(IFS=,; echo "${test_cp[*]}")"
} > "$aar/cp.properties"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$aar/assets
android_custom_package=dev.ghost.tac
EOF
