#!/usr/bin/env bash
# Regenerates the Android dependency block of pom.xml (between the GENERATED markers) from the
# direct libraries below, using tools/aar-closure.py (Gradle-like: highest version wins).
# Needs network access to the Maven registry (it downloads POMs with mvn). Run after changing a version.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOTS=(
  androidx.appcompat:appcompat:1.3.1            # 1.4+ needs androidx.core 1.7 (android:lStar)
  androidx.fragment:fragment:1.4.1              # 1.5+ needs core 1.8
  androidx.activity:activity:1.3.1              # registerForActivityResult; 1.5+ needs core 1.8
  androidx.core:core:1.6.0                      # 1.7+ declares android:lStar (API 31) -> aapt 1 fails
  androidx.recyclerview:recyclerview:1.2.1      # 1.3+ needs core 1.7
  androidx.viewpager:viewpager:1.0.0            # 1.1.0 needs core 1.7
  androidx.localbroadcastmanager:localbroadcastmanager:1.1.0
  androidx.swiperefreshlayout:swiperefreshlayout:1.2.0
  com.google.android.material:material:1.6.0    # 1.9+ uses <macro> and needs core 1.8
  co.zsmb:materialdrawer-kt:2.0.2
  io.github.inflationx:viewpump:2.0.3
  com.dlazaro66.qrcodereaderview:qrcodereaderview:2.0.2
  com.google.code.gson:gson:2.10.1
  org.jetbrains.kotlin:kotlin-stdlib:1.9.25
  com.google.firebase:firebase-messaging:24.1.0   # 25+ bring Kotlin 2 stdlib
  com.google.android.gms:play-services-tasks:18.0.1
)
PINS=(--pin org.jetbrains.kotlin:kotlin-stdlib:1.9.25
      --pin org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.9.25
      --pin org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.9.25
      --pin org.jetbrains.kotlin:kotlin-stdlib-common:1.9.25
      --pin com.google.android.gms:play-services-tasks:18.0.1)
REPO=$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null || echo "$HOME/.m2/repository")
block=$(python3 tools/aar-closure.py --repo "$REPO" --xml "${PINS[@]}" "${ROOTS[@]}")
python3 - "$block" <<'PY'
import sys, re
block = sys.argv[1]
s = open('pom.xml').read()
start, end = '<!-- GENERATED:BEGIN -->', '<!-- GENERATED:END -->'
i, j = s.index(start) + len(start), s.index(end)
s = s[:i] + '\n' + block + '\n    ' + s[j:]
open('pom.xml', 'w').write(s)
PY
echo "pom.xml updated: $(grep -c '<type>aar</type>' pom.xml) AARs"
