package impl

import app.chat.ChatImpl

/** The chat a host's status listener is told about when the user asks to schedule a meet there. */
class Caller(val chat: ChatImpl)
