#!/usr/bin/env bash
# Starts the IDL workbench: Eclipse 4.34 assembled from the Maven build, with the three idldt bundles,
# the product com.cyroro.idldt.workbench and IDL stood in by GDL (stubs/).
#   ./start.sh [workspace-dir] [extra Eclipse arguments...]
# Builds first when the runtime is missing (or when IDLDT_BUILD=1). The test build sets
# IDLDT_EXTRA_BUNDLES (more bundle jars), IDLDT_APPLICATION and IDLDT_CONFIGURATION.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")" && pwd)
RT=$ROOT/runtime/target
if [[ ${IDLDT_BUILD:-0} == 1 || ! -d $RT/plugins || ! -f $ROOT/stubs/target/idl_dir/bin/libidl_ips.so ]]; then
  (cd "$ROOT" && mvn -B -q -DskipTests package)
fi
WS=${1:-$RT/workspace}; shift || true
IDL=$ROOT/stubs/target/idl_dir

# Jars without an OSGi manifest are wrapped as bundles once (bnd).
WRAP=$RT/wrapped; mkdir -p "$WRAP"
wrap() { # jar bsn version
  local in out props
  in=$(ls "$RT"/plugins/$1-*.jar | head -1); out=$WRAP/$2_$3.jar
  [[ -f $out ]] && return
  props=$WRAP/$2.bnd
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$2" "$3" "$3" > "$props"
  java -jar "$RT/tools/biz.aQute.bnd.jar" wrap -p "$props" -o "$out" "$in" >/dev/null
}
wrap batik-css org.apache.batik.css 1.17.0
wrap batik-util org.apache.batik.util 1.17.0
wrap batik-i18n org.apache.batik.i18n 1.17.0
wrap batik-constants org.apache.batik.constants 1.17.0
wrap batik-shared-resources org.apache.batik.shared.resources 1.17.0
wrap xmlgraphics-commons org.apache.xmlgraphics 2.9.0
wrap commons-logging org.apache.commons.logging 1.0.4
wrap xml-apis-ext org.w3c.css.sac 1.3.0
wrap commons-jxpath org.apache.commons.jxpath 1.3.0

# config.ini: every bundle, the project's last; declarative services, events and the runtime start early.
CONF=${IDLDT_CONFIGURATION:-$RT/configuration}; mkdir -p "$CONF"
bundles=()
for j in "$RT"/plugins/*.jar "$WRAP"/*.jar; do
  n=${j##*/}
  case $n in
    org.eclipse.osgi-*|batik-*|xmlgraphics-*|commons-logging-*|xml-apis-ext-*|commons-jxpath-*|animal-sniffer-*|idldt-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) bundles+=("reference:file:$j@2:start") ;;
    org.eclipse.core.runtime-*) bundles+=("reference:file:$j@start") ;;
    *) bundles+=("reference:file:$j") ;;
  esac
done
for j in "$RT"/plugins/idldt-*.jar ${IDLDT_EXTRA_BUNDLES:-}; do bundles+=("reference:file:$j"); done
# plug-ins installed as folders (the install example of the README)
for m in "$RT"/plugins/*/META-INF/MANIFEST.MF; do
  if [[ -f $m ]]; then bundles+=("reference:file:${m%/META-INF/MANIFEST.MF}"); fi
done
{ echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.product=com.cyroro.idldt.workbench"
} > "$CONF/config.ini"

# No -clean, which would wipe the bundles' data areas (where installed plug-ins leave their marks for
# the tool palette); osgi.checkConfiguration picks up rebuilt bundles instead, and the extension
# registry is read afresh (its cache does not find rebuilt bundles: "Cannot create extension").
export IDL_DIR=$IDL
mkdir -p "$HOME"
CMD=(java -Dosgi.framework="file:$(ls "$RT"/plugins/org.eclipse.osgi-*.jar)" -Djava.library.path="$IDL/bin" -DIDL_DIR="$IDL" -DIDL_BIN="$IDL/bin"
  -Dosgi.checkConfiguration=true -Declipse.noRegistryCache=true -jar "$RT/tools/org.eclipse.equinox.launcher.jar" -configuration "$CONF" -data "$WS"
  -product com.cyroro.idldt.workbench -application "${IDLDT_APPLICATION:-org.eclipse.ui.ide.workbench}" -consoleLog -nosplash "$@")
if [[ -z ${DISPLAY:-} ]]; then exec xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}"; else exec "${CMD[@]}"; fi
