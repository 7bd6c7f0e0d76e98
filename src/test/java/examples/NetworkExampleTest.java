package examples;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the README's example with the single-file source launcher, inside the test launcher's
 * network namespace, as the README says.
 */
class NetworkExampleTest
{
  @Test
  void printsTheInterfaceAndTheReceivedLine() throws Exception
  {
    Process o_Process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes", "examples/NetworkExample.java").redirectErrorStream(true).start();
    assertTrue(o_Process.waitFor(60, TimeUnit.SECONDS));
    assertEquals("t0 10.99.0.2 mask 255.255.255.0 broadcast 10.99.0.255\n"
        + "received \"hello broadcast\" from /10.99.0.2:40001 at /10.99.0.2:40002\n",
        new String(o_Process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }
}
