/*
 * Extends BusinessDi with one lookup returning a coach's seats by id.
 */
package com.fensara.buy.ticket;

import com.norsato.tern.ext.BusinessDi;

import java.util.List;

/**
 * 车票模块领域服务接口
 */
public interface TicketDi extends BusinessDi {

	List<Seat> seatsList(String coachId);

}
