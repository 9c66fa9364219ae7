%% Stand-in addition to ejabberd (stubs/ejabberd/ejabberd.yml) for the app's XEP-0013 calls (im.IMManager, Smack 3.2.1):
%% - messages sent out by a <fetch/> reach the sessions that fetch them before their first presence, which is
%%   when IMManager fetches; ejabberd alone routes them to available sessions only;
%% - Smack sends <purge/> in an iq of type get; it is handled as the set it stands for;
%% - Smack reads a delay stamp's fraction as milliseconds: fetched messages are stamped with three digits, not six.
-module(mod_offline_fetch).
-behaviour(gen_mod).
-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0, deliver/1, purge/1]).

-define(NS, <<"http://jabber.org/protocol/offline">>).
-record(delay, {stamp, from, desc = <<>>}). % as xmpp_codec.hrl has it

start(Host, _Opts) ->
    ejabberd_hooks:add(offline_message_hook, Host, ?MODULE, deliver, 40),
    ejabberd_hooks:add(user_send_packet, Host, ?MODULE, purge, 40).

stop(Host) ->
    ejabberd_hooks:delete(offline_message_hook, Host, ?MODULE, deliver, 40),
    ejabberd_hooks:delete(user_send_packet, Host, ?MODULE, purge, 40).

reload(_Host, _NewOpts, _OldOpts) -> ok.
depends(_Host, _Opts) -> [{mod_offline, hard}].
mod_options(_Host) -> [].
mod_doc() -> #{}.

%% A fetched message carries an <offline/> child; it goes to the user's sessions whatever their presence.
deliver({_, Msg} = Acc) ->
    {U, S, _} = jid:tolower(xmpp:get_to(Msg)),
    Fetched = lists:any(fun(El) -> xmpp:get_ns(El) == ?NS end, xmpp:get_els(Msg)),
    Pids = [P || R <- ejabberd_sm:get_user_resources(U, S), is_pid(P = ejabberd_sm:get_session_pid(U, S, R))],
    if Fetched andalso Pids /= [] ->
            Stamped = stamp_in_ms(Msg),
            [P ! {route, Stamped} || P <- Pids],
            {stop, {delivered, Stamped}};
       true ->
            Acc
    end.

stamp_in_ms(Msg) ->
    case xmpp:get_subtag(Msg, #delay{stamp = {0, 0, 0}}) of
        #delay{stamp = {M, S, U}} = D ->
            Stamp = calendar:system_time_to_rfc3339((M * 1000000 + S) * 1000 + U div 1000, [{unit, millisecond}, {offset, "Z"}]),
            El = fxml:replace_tag_attr(<<"stamp">>, list_to_binary(Stamp), xmpp:encode(D)),
            xmpp:append_subtags(xmpp:remove_subtag(Msg, D), [El]);
        false ->
            Msg
    end.

purge({Pkt, State} = Acc) ->
    case xmpp:get_name(Pkt) == <<"iq">> andalso xmpp:get_type(Pkt) == get andalso xmpp:get_els(Pkt) of
        [El] ->
            case xmpp:get_ns(El) == ?NS andalso fxml:get_subtag(xmpp:encode(El), <<"purge">>) /= false of
                true -> {xmpp:set_type(Pkt, set), State};
                false -> Acc
            end;
        _ ->
            Acc
    end.
