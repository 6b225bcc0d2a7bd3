#!/bin/bash
# 替身：在后台启动IoTDB服务器（IoTDBServer.java，127.0.0.1:6667），pid写入target/server.pid，就绪后返回
set -e
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# 先停掉上次启动的服务器
if [ -f target/server.pid ] && kill "$(cat target/server.pid)" 2>/dev/null; then
	while kill -0 "$(cat target/server.pid)" 2>/dev/null; do sleep 1; done
fi
rm -rf target/home target/server.log
OPENS=""
for p in lang util nio io net util.concurrent lang.reflect; do
	OPENS="$OPENS --add-opens java.base/java.$p=ALL-UNNAMED"
done
nohup java $OPENS -DIOTDB_HOME="$PWD/target/home" -cp "$(cat target/classpath.txt)" IoTDBServer.java \
	> target/server.log 2>&1 &
echo $! > target/server.pid
for i in $(seq 1 180); do
	grep -q "IoTDB stand-in ready" target/server.log && exit 0
	kill -0 "$(cat target/server.pid)" 2>/dev/null || break
	sleep 1
done
echo "IoTDB stand-in did not start: see stubs/iotdb/target/server.log" >&2
exit 1
