// Stand-in for Tom's Simple Storage's connector contract: the other connectors this one reaches.
package com.tom.storagemod.block.entity;

import java.util.Collection;

public interface IInventoryConnector { Collection<IInventoryConnector> getConnectedConnectors(); }
