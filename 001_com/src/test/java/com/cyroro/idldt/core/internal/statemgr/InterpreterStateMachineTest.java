/*
 * Steps the state machine from startup through a command and IDL's requests, checking the state
 * after each step, which keys it accepts and which answers it sends. A proxy records each command
 * method called and returns null. JUnit builds a new instance per test, so each test starts with a
 * fresh machine and list.
 */
package com.cyroro.idldt.core.internal.statemgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.interpreter.IInterpreterCommands;
import com.cyroro.idldt.core.ips.interpreter.IInterpreterStateTracker;
import com.cyroro.jdml.ips.KeyboardEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the state machine with the interpreter callbacks IPS_Manager forwards to it. The command
 * side is a recording double, so no IDL is needed.
 */
class InterpreterStateMachineTest
{
	/**
	 * SWT's key code for the up arrow, which carries no character.
	 */
	private static final int ARROW_UP = 16777217;

	private final List<String> answers = new ArrayList<String>();

	private final InterpreterStateMachine machine = new InterpreterStateMachine(
			(IInterpreterCommands) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IInterpreterCommands.class }, (proxy, method, args) -> {
						answers.add(method.getName());
						return null;
					}));

	@Test
	void commandAnswersKeyboardMoreAndModalRequestsThenReturnsToIdle()
	{
		assertFalse(machine.isInitialized());
		machine.serverReady();
		assertTrue(machine.isIdle());
		machine.commandStarted();
		assertTrue(machine.isExecuting());

		// A non-zero argument asks for one unbuffered key: the arrow is refused, a letter is
		// accepted and answered, and execution resumes.
		machine.requestGetKeyboard(1);
		assertEquals(IInterpreterStateTracker.STATE_WAITING_FOR_KEYBOARD, machine.getStateName());
		assertFalse(machine.isKeyValid(new KeyboardEvent(ARROW_UP, '\0')));
		assertTrue(machine.isKeyValid(new KeyboardEvent('a', 'a')));
		machine.sendKey(new KeyboardEvent('a', 'a'));
		assertTrue(machine.isExecuting());

		machine.requestMoreResponse();
		assertEquals(IInterpreterStateTracker.STATE_WAITING_FOR_MORE, machine.getStateName());
		// At a more prompt q is accepted and x is not; the space that is sent is answered too.
		assertTrue(machine.isKeyValid(new KeyboardEvent('q', 'q')));
		assertFalse(machine.isKeyValid(new KeyboardEvent('x', 'x')));
		machine.sendKey(new KeyboardEvent(' ', ' '));

		// A modal request blocks until it is answered; answering sends the reply and resumes
		// execution.
		machine.requestModalResponse(false, "title", "message");
		assertTrue(machine.isBlocked());
		machine.answerModalMessage(true);
		assertTrue(machine.isExecuting());

		machine.commandFinished(0, "", 0.5);
		assertTrue(machine.isIdle());
		// Two key answers and one modal answer, in the order they were sent.
		assertEquals(List.of("answerGetKeyboard", "answerGetKeyboard", "answerModalMessage"), answers);
	}

	@Test
	void bufferedKeyboardRequestAtIdleIsAnsweredAndReturnsToIdle()
	{
		machine.serverReady();
		// At idle a typed letter is refused but the arrow key is accepted.
		assertFalse(machine.isKeyValid(new KeyboardEvent('a', 'a')));
		assertTrue(machine.isKeyValid(new KeyboardEvent(ARROW_UP, '\0')));

		// An argument of 0 gives the buffered wait; sendKey(null) still answers IDL and returns to
		// idle.
		machine.requestGetKeyboard(0);
		assertEquals(IInterpreterStateTracker.STATE_WAITING_FOR_BUFFERED_KEYBOARD, machine.getStateName());
		assertTrue(machine.useBufferedKeys());
		machine.sendKey(null);
		assertTrue(machine.isIdle());
		assertEquals(List.of("answerGetKeyboard"), answers);
	}

	@Test
	void resetConfirmBlocksUntilResetDone()
	{
		machine.serverReady();
		machine.commandStarted();
		machine.requestResetConfirm();
		assertEquals(IInterpreterStateTracker.STATE_WAITING_FOR_RESET_CONFIRM, machine.getStateName());
		assertTrue(machine.isBlocked());
		// resetDone ends the blocked wait and goes straight to idle.
		machine.resetDone();
		assertTrue(machine.isIdle());
	}

	@Test
	void modalRequestWhileInitializingIsAnsweredWithoutBlocking()
	{
		// Before serverReady a modal request is answered without blocking, and the state stays
		// initializing.
		machine.requestModalResponse(true, "title", "message");
		assertFalse(machine.isBlocked());
		machine.answerModalMessage(false);
		assertEquals(IInterpreterStateTracker.STATE_INITIALIZING, machine.getStateName());
		assertEquals(List.of("answerModalMessage"), answers);
	}
}
