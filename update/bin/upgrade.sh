#!/bin/sh
# The shipped tf.update.command: marks <base>/updating.dat, runs "UpgradeMain upgrade" from the jar
# given as $1 in the background, then removes the mark. It returns at once, so the request does too.
base=$(cd "$(dirname "$0")/.." && pwd)
touch "$base/updating.dat"
(java -Dbase.dir="$base" -Dloader.main=com.telvirel.update.UpgradeMain -jar "$1" upgrade
 rm -f "$base/updating.dat") >/dev/null 2>&1 &
