/*
 * Tests a MonitoringServer from two sides: through a MonitoringClient that reaches it over RMI on
 * localhost, and through its own sensors. setUp creates a new server for each test and binds it
 * under the name "monitor" on a free port. tearDown unbinds it, so the next test's binding does
 * not collide. The first test changes state only through the client and checks the server's state.
 * The second test drives the server directly and reads the values and ranges of its sensors,
 * including sensors built from them.
 */
package remote;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sensor.Sensor;
import sensor.basic.AbsoluteSensor;
import sensor.basic.ProductSensor;
import streaming.state.StreamingState;

/**
 * The monitoring client drives a monitored side bound in an RMI registry on localhost; the
 * sensors of that side follow its state.
 */
public class MonitoringTest
{
	private MonitoringServer server;
	private int port;
	
	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system choose a free port. The socket is closed by try-with-resources
		// before bind, so the server can take that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new MonitoringServer();
		server.bind(port, "monitor");
	}
	
	@After
	public void tearDown() throws Exception
	{
		// Unbinding releases the name and port for the next test's setUp.
		server.unbind();
	}
	
	@Test
	public void clientFunctionsChangeTheMonitoredSide() throws Exception
	{
		MonitoringClient client = new MonitoringClient("localhost", port, "monitor");
		assertEquals(StreamingState.STOPPED, client.getStreamingState());
		
		client.startStreaming();
		assertEquals(StreamingState.STARTED, client.getStreamingState());
		// addCheckpoint returns the running count, which starts at 1 after startStreaming, so a
		// second call returns 2.
		assertEquals(1, client.addCheckpoint());
		assertEquals(2, client.addCheckpoint());
		assertEquals(MonitoringState.RUNNING, server.getMonitoringState());
		
		client.stopStreaming();
		assertEquals(StreamingState.STOPPED, client.getStreamingState());
		assertEquals(MonitoringState.STOPPED, server.getMonitoringState());
		assertEquals(2, client.getCheckpoint());
		
		client.resetMonitoring();
		assertEquals(0, client.getCheckpoint());
		assertEquals(MonitoringState.RESET, server.getMonitoringState());
	}
	
	@Test
	public void sensorsDeliverTheStateValues()
	{
		Sensor[] sensors = server.getSensors();
		// The test depends on getSensors returning the checkpoint, streaming and monitoring
		// sensors in this order.
		Sensor checkpoint = sensors[0], streaming = sensors[1], monitoring = sensors[2];
		
		server.startStreaming();
		server.addCheckpoint();
		server.addCheckpoint();
		server.addCheckpoint();
		// Three addCheckpoint calls after startStreaming give a checkpoint value of 3.
		assertEquals(new BigDecimal(3), checkpoint.getValue());
		assertEquals(new BigDecimal(StreamingState.STARTED.Value()), streaming.getValue());
		assertEquals(new BigDecimal(MonitoringState.RUNNING.Value()), monitoring.getValue());
		// the ranges come from the numeric values of the states
		assertEquals(BigDecimal.ZERO, monitoring.getMinValue());
		assertEquals(new BigDecimal(2), monitoring.getMaxValue());
		
		// checkpoints while streaming: 3 * 1; after stop 3 * 0
		Sensor product = new ProductSensor(checkpoint, streaming);
		assertEquals(new BigDecimal(3), product.getValue());
		assertEquals(new BigDecimal(32), product.getMaxValue());
		server.stopStreaming();
		assertEquals(BigDecimal.ZERO, product.getValue());
		assertEquals(BigDecimal.ONE, new AbsoluteSensor(checkpoint).getValue());
		assertEquals(BigDecimal.ZERO, new AbsoluteSensor(product).getValue());
	}
}
