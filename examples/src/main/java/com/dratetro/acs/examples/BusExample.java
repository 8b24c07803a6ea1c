/*
 * Runs a calculator service and a client against one gateway and prints each outcome. main builds
 * two bus accesses from one factory and registers Calculator on the first, waiting for the
 * registration callback. It then uses the second access to query divide, call add through the
 * CalculatorClient proxy and receive a channel message posted by the first. Last, it asks whether
 * version 2 is available and which version is latest. The query, proxy call and registry questions
 * follow the registration, and every wait is bounded at 20 seconds.
 */
package com.dratetro.acs.examples;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Error;
import com.dratetro.acs.bus.annotations.Errors;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.annotations.Result;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.error.ErrorSeverity;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.ServiceException;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.service.IpcBusAccessFactory;
import com.dratetro.acs.service.IpcEnvAwareBusAccessSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: {@code BusExample <gateway port> <a> <b>}. Registers a calculator on one bus access and
 * uses it from a second one: a query, a typed proxy call, a channel post and registry questions.
 */
public class BusExample {

    /**
     * Callers must address this type and version: the divide message and CalculatorClient both use
     * "example.calculator" and 2. The declared DIVISION_BY_ZERO error carries the code that divide
     * throws, and its template reads the dividend value that divide supplies.
     */
    @BusService(type = "example.calculator", version = 2)
    @Errors(@Error(code = "DIVISION_BY_ZERO", status = 400, severity = ErrorSeverity.ERROR, messageTemplate = "Cannot divide %{dividend} by zero"))
    public static class Calculator {
        @Operation
        @Result("sum")
        public int add(@Param("a") int a, @Param("b") int b) {
            // Plain int addition wraps on overflow, e.g. 2147483647 + 1 gives -2147483648.
            return a + b;
        }

        @Operation
        @Result("quotient")
        public double divide(@Param("dividend") double dividend, @Param("divisor") double divisor) throws ServiceException {
            // A double comparison: -0.0 also equals 0 and is rejected, while NaN passes and yields
            // NaN.
            if (divisor == 0) {
                // The map entry supplies the value for %{dividend} in the template declared above;
                // String.valueOf gives "7.0" for a dividend of 7.
                throw new ServiceException(new BusError("DIVISION_BY_ZERO", Map.of("dividend", String.valueOf(dividend)), "divisor is 0"));
            }
            return dividend / divisor;
        }
    }

    /** The typed view a client uses to call the calculator. */
    @BusService(type = "example.calculator", version = 2)
    public interface CalculatorClient {
        /**
         * Carries the same parameter and result names as Calculator.add, so the proxy call in main
         * addresses that operation.
         */
        @Operation
        @Result("sum")
        int add(@Param("a") int a, @Param("b") int b);
    }

    /**
     * args[0] is the gateway port and args[1] and args[2] are the operands; fewer than three
     * arguments or a non-integer operand ends the program with an exception before anything
     * connects.
     */
    public static void main(String[] args) throws Exception {
        int a = Integer.parseInt(args[1]);
        int b = Integer.parseInt(args[2]);
        // The keys are BusAccessProperty names: websocket protocol, the unsecure gateway port from
        // args[0], and three initial connection attempts.
        IpcBusAccessFactory factory = new IpcBusAccessFactory(new IpcEnvAwareBusAccessSettings(
                Map.of("gateway.protocol.sequence", "ws", "gateway.unsecure.port", args[0], "initial.connection.attempts", "3")));
        BusAccess server = factory.createBusAccess(null, true);
        BusAccess client = factory.createBusAccess(null, true);

        FutureAsyncCallback<ServiceContext> registered = new FutureAsyncCallback<>();
        server.registerService(new Calculator(), null, registered);
        // get throws TimeoutException after 20 seconds without a callback; a null error means the
        // registration succeeded, otherwise its message is printed.
        CallbackError refused = registered.get(20, TimeUnit.SECONDS).error;
        System.out.println("registered: " + (refused == null ? "yes" : refused.getMessage()));

        FutureQueryAsyncCallback quotient = new FutureQueryAsyncCallback();
        // Addresses the service by type, realm "global", version 2 and operation name; the
        // parameter names below must match the @Param names of Calculator.divide.
        MutableMessage divide = new MutableMessage("example.calculator", "global", 2, "divide");
        divide.parameters().put("dividend", a);
        divide.parameters().put("divisor", b);
        client.query(divide, new MessageOptions(5000), quotient);
        Message reply = quotient.get(20, TimeUnit.SECONDS).result;
        // With a = 7 and b = 2 this prints "7 / 2 = 3.5"; with b = 0, divide throws and the first
        // error code, DIVISION_BY_ZERO, is printed instead of a quotient.
        System.out.println(a + " / " + b + (reply.errors().hasErrors()
                ? " failed: " + reply.errors().iterator().next().getCode()
                : " = " + reply.results().get("quotient").asDouble()));

        int sum = client.getProxyClient(CalculatorClient.class).add(a, b);
        System.out.println(a + " + " + b + " = " + sum);

        // Released by the channel handler, so main can wait for the one message it posts.
        CountDownLatch received = new CountDownLatch(1);
        // The binding "calculator.*" covers subjects such as "calculator.result", the subject
        // posted below; no options or completion callback are given.
        client.subscribeToChannel("example.news", List.of("calculator.*"), context -> {
            System.out.println("channel message: " + context.getChannelMessage().getSubject() + " " + context.getChannelMessage().data().get("text").asText());
            received.countDown();
        }, null, null);
        MutableChannelMessage news = new MutableChannelMessage("example.news", "calculator.result");
        news.data().put("text", "sum is " + sum);
        server.postToChannel(news, null);
        // The await result is not checked, so after 20 seconds without a message the example goes
        // on to the registry questions.
        received.await(20, TimeUnit.SECONDS);

        FutureAsyncCallback<Boolean> available = new FutureAsyncCallback<>();
        // Uses the same type, realm and version the service was registered with.
        client.isServiceAvailable(new ServiceSignature("example.calculator", "global", 2), available);
        System.out.println("available: " + available.get(20, TimeUnit.SECONDS).result);
        FutureAsyncCallback<Integer> latest = new FutureAsyncCallback<>();
        client.getLatestVersion("example.calculator", "global", latest);
        System.out.println("latest version: " + latest.get(20, TimeUnit.SECONDS).result);

        client.disconnect();
        server.disconnect();
    }
}
