package org.wso2.apim;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Does the gateway's part here: builds a sequence from its XML with Synapse, which loads each
 * class mediator and calls its setters, and runs it on a fresh Synapse message context.
 */
public class SequenceRunner {

    public static MessageContext run(String sequenceXml) throws Exception {
        SynapseConfiguration config = new SynapseConfiguration();
        Axis2SynapseEnvironment environment = new Axis2SynapseEnvironment(new ConfigurationContext(new AxisConfiguration()), config);
        MessageContext context = new Axis2MessageContext(new org.apache.axis2.context.MessageContext(), config, environment);

        MediatorFactoryFinder.getInstance().getMediator(AXIOMUtil.stringToOM(sequenceXml), new Properties()).mediate(context);
        return context;
    }

    public static void main(String[] args) throws Exception {
        String sequenceXml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(run(sequenceXml).getProperty("accountDataString"));
    }
}
