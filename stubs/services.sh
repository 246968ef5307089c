#!/usr/bin/env bash
# Starts the servers that stand in for the outside world, on loopback, installing or resolving what is missing.
# Safe to run twice: a server that already answers is left as it is. Data and logs: $THESEUS_DATA.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
data=${THESEUS_DATA:-/tmp/theseus-5110}
mkdir -p "$data"

wait_port() { # port seconds
	for _ in $(seq "$2"); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 1; done
	echo "nothing answers on port $1; see $data" >&2; return 1
}

# MariaDB on localhost:3306: the metadata database (janus) and the MySQL-family source; user theseus/theseus.
if ! command -v mariadbd >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
wait_port 3306 30
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS janus;
CREATE USER IF NOT EXISTS 'theseus'@'localhost' IDENTIFIED BY 'theseus';
GRANT ALL ON *.* TO 'theseus'@'localhost';
SQL
echo "MariaDB: localhost:3306"

# Spark Thrift Server on 127.0.0.1:10001 (binary): the Hive source. Warehouse and Derby metastore under $data/spark.
if ! (exec 3<>/dev/tcp/127.0.0.1/10001) 2>/dev/null; then
	[ -s "$data/spark.cp" ] || mvn -q -B -f "$stubs/spark/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/spark.cp"
	opens=""
	for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.util java.util.concurrent \
			java.util.concurrent.atomic jdk.internal.ref sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
		opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
	done
	mkdir -p "$data/spark"
	(cd "$data/spark" && SPARK_LOCAL_IP=127.0.0.1 nohup java $opens -Djdk.reflect.useDirectMethodHandle=false -Dspark.master='local[2]' \
		-Dspark.driver.host=127.0.0.1 -Dspark.driver.bindAddress=127.0.0.1 -Dspark.ui.enabled=false \
		-Dspark.sql.warehouse.dir="$data/spark/warehouse" -Dderby.system.home="$data/spark" \
		-Dspark.hadoop.javax.jdo.option.ConnectionURL="jdbc:derby:;databaseName=$data/spark/metastore;create=true" \
		-cp "$(cat "$data/spark.cp")" org.apache.spark.sql.hive.thriftserver.HiveThriftServer2 \
		--hiveconf hive.server2.thrift.bind.host=127.0.0.1 --hiveconf hive.server2.thrift.port=10001 \
		--hiveconf hive.server2.transport.mode=binary > "$data/spark.log" 2>&1 &)
	wait_port 10001 180
fi
echo "Spark Thrift Server: 127.0.0.1:10001"

# s3mock on https://127.0.0.1:9191, bucket theseus: the S3 stand-in (the SDK finds it through stubs/s3-regions.xml).
if ! (exec 3<>/dev/tcp/127.0.0.1/9191) 2>/dev/null; then
	[ -s "$data/s3mock.cp" ] || mvn -q -B -f "$stubs/s3mock/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/s3mock.cp"
	(cd "$data" && nohup java -cp "$(cat "$data/s3mock.cp")" com.adobe.testing.s3mock.S3MockApplication \
		--server.address=127.0.0.1 --com.adobe.testing.s3mock.store.root="$data/s3" \
		--com.adobe.testing.s3mock.store.initial-buckets=theseus > "$data/s3mock.log" 2>&1 &)
	wait_port 9191 120
fi
echo "s3mock: https://127.0.0.1:9191"
