#!/bin/bash
# Stand-in for the RDA collection tool under ORACLE_HOME/rda, for ORACLE_HOME=stubs. It takes the
# options that RdaApplicationImpl passes and writes what this machine reports into output/:
#   -L modules|profiles  list its table     -M TOPIC  help on a module
#   -p PROFILE           modules to collect -C [MODULE...]  collect (default profile: Default)
#   -P                   pack output/       -c        setup status
#   -e KEY=VALUE         a setting (NO_OCM=1: no OCM note)   -v -y -S  accepted
rda=$(cd "$(dirname "$0")" && pwd)
out="$rda/output"

declare -A MODULES=(
    [OS]="Operating system: memory and disk usage"
    [NET]="Network: interface traffic counters"
)
declare -A PROFILES=(
    [Default]="OS NET"
    [Unix_Memory]="OS"
)

collect_OS() {
    { echo "Memory information of $(hostname)"; grep -E '^(MemTotal|MemFree|MemAvailable|SwapTotal|SwapFree):' /proc/meminfo; } > "$out/RDA_OS_memory_info.txt"
    { echo "Disk information of $(hostname)"; df -P; } > "$out/RDA_OS_disk_info.txt"
}
collect_NET() {
    { echo "Network interfaces of $(hostname)"; cat /proc/net/dev; } > "$out/RDA_NET_interfaces.txt"
}

fail() { echo "ERROR: $*" >&2; exit 1; }

collect=0 pack=0 profile="" list="" topic="" status=0 modules=()
while [ $# -gt 0 ]; do
    case "$1" in
        -v|-y|-S) ;;
        -e) shift; [ -n "$1" ] || fail "-e needs KEY=VALUE"; export "$1" ;;
        -L) shift; list=$1 ;;
        -M) shift; topic=$1 ;;
        -p) shift; profile=$1 ;;
        -P) pack=1 ;;
        -c) status=1 ;;
        -C) collect=1; shift; modules=("$@"); break ;;
        *) fail "unknown option $1" ;;
    esac
    shift
done

if [ -n "$list" ]; then
    case "$list" in
        modules) for m in "${!MODULES[@]}"; do printf '%-8s %s\n' "$m" "${MODULES[$m]}"; done | sort ;;
        profiles) for p in "${!PROFILES[@]}"; do printf '%-12s %s\n' "$p" "${PROFILES[$p]}"; done | sort ;;
        *) fail "unknown list $list" ;;
    esac
elif [ -n "$topic" ]; then
    [ -n "${MODULES[$topic]}" ] || fail "unknown topic $topic"
    echo "Module $topic: ${MODULES[$topic]}"
    echo "Collect it with: rda.sh -C $topic"
elif [ "$status" = 1 ]; then
    if [ -d "$out" ] && [ -w "$out" ]; then
        echo "Output folder $out is there and writable"
    else
        echo "Output folder $out is missing or not writable"
    fi
    echo "Last collection: $(cat "$out/RDA_collection.log" 2>/dev/null || echo none)"
elif [ "$collect" = 1 ]; then
    if [ ${#modules[@]} -eq 0 ]; then
        [ -n "$profile" ] || profile=Default
        [ -n "${PROFILES[$profile]}" ] || fail "unknown profile $profile"
        modules=(${PROFILES[$profile]})
    fi
    for m in "${modules[@]}"; do
        [ -n "${MODULES[$m]}" ] || fail "unknown module $m"
    done
    mkdir -p "$out"
    for m in "${modules[@]}"; do
        collect_$m
        echo "Collected module $m"
    done
    if [ "$NO_OCM" != 1 ]; then
        echo "OCM collection requested on $(date); this stand-in has no OCM to collect" > "$out/RDA_OCM_note.txt"
        echo "Wrote the OCM note"
    fi
    echo "${modules[*]} on $(date)" > "$out/RDA_collection.log"
    if [ "$pack" = 1 ]; then
        (cd "$out" && tar -czf RDA_output.tar.gz --exclude=RDA_output.tar.gz ./*.txt ./*.log)
        echo "Packed $out/RDA_output.tar.gz"
    fi
else
    fail "nothing to do"
fi
