// 替身：Apache IoTDB服务器。启动iotdb-server 1.0.1自带的单机服务NewIoTDB（127.0.0.1:6667），并绕开其单机模式的两个缺陷
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.iotdb.db.conf.IoTDBDescriptor;
import org.apache.iotdb.db.conf.IoTDBStartCheck;
import org.apache.iotdb.db.mpp.plan.analyze.IPartitionFetcher;
import org.apache.iotdb.db.service.NewIoTDB;
import org.apache.iotdb.db.service.RPCService;
import org.apache.iotdb.db.service.thrift.impl.ClientRPCServiceImpl;

public class IoTDBServer {

	public static void main(String[] args) throws Exception {
		// 否则启动检查因缺少system.properties而停止
		IoTDBStartCheck.getInstance().checkIsFirstStart();
		NewIoTDB.main(args);
		// 数据分区带着空的客户端地址，每次写入都回复一个无法发送的重定向：RPC绑定后清空地址即不再重定向
		IoTDBDescriptor.getInstance().getConfig().setRpcAddress(null);
		IoTDBDescriptor.getInstance().getConfig().setRpcPort(0);
		// 单机模式不支持未闭合时间范围的分区查询；其getDataPartition把设备的所有时间分区映射到唯一的数据区，改由它回答
		Field implField = RPCService.class.getDeclaredField("impl");
		implField.setAccessible(true);
		Object impl = implField.get(RPCService.getInstance());
		Field fetcherField = ClientRPCServiceImpl.class.getDeclaredField("PARTITION_FETCHER");
		fetcherField.setAccessible(true);
		IPartitionFetcher fetcher = (IPartitionFetcher) fetcherField.get(impl);
		Method getDataPartition = IPartitionFetcher.class.getMethod("getDataPartition", Map.class);
		fetcherField.set(impl, Proxy.newProxyInstance(IPartitionFetcher.class.getClassLoader(),
				new Class<?>[] { IPartitionFetcher.class }, (proxy, method, methodArgs) -> {
					try {
						return ("getDataPartitionWithUnclosedTimeRange".equals(method.getName()) ? getDataPartition
								: method).invoke(fetcher, methodArgs);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		System.out.println("IoTDB stand-in ready");
	}
}
